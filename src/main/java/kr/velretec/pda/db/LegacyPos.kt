package kr.velretec.pda.db

/**
 * 바로장부 PDA 에서 아직 지원하지 않는 기능들 — 행사 아이템 편집·목록,
 * 전자라벨 전송, 실사표 서버 전송, 가격 변경.
 * 권한 확인과 rankOf 를 뺀 나머지는 호출하면 "아직 지원하지 않습니다" 예외를 던집니다.
 */
object LegacyPos {
    /**
     * Every exception thrown from unsupported() carries this one message, so all stubbed calls
     * fail with the same text.
     */
    private const val MSG = "바로장부 PDA 에서는 아직 지원하지 않는 기능입니다"

    /**
     * A compile-time constant that is always 0, so callers reading it get the value inlined.
     */
    const val empCode = 0

    /**
     * Returning Nothing lets each stub declare any result type (Int, Boolean, List, EditTarget? or
     * Unit) while never returning, so callers only ever reach the BaroApi.NetException path.
     */
    private fun unsupported(): Nothing = throw BaroApi.NetException(MSG)

    /**
     * Throws whatever barcodes or replace hold; even an empty list does not yield 0.
     */
    suspend fun sendLabels(barcodes: List<String>, replace: Boolean): Int = unsupported()

    /** 실사 전송 — 지원하지 않습니다. */
    suspend fun sendStockSheet(
        lines: List<LocalDb.StockLine>,
        beforeCommit: (total: Int) -> Unit,
    ): Int = unsupported()

    /** 실사 전송 전 행 수 확인 — 지원하지 않습니다. */
    suspend fun countStockSheet(code: Int): Int = unsupported()

    /**
     * Nothing here builds an EditTarget: findEditTarget throws instead of returning one, and
     * updateSalePrice throws before reading it.
     */
    data class EditTarget(
        val goodsCode: Int,
        val unitCode: Int,
        val barcode: String,
        val name: String,
        val salePrice: Int,
        val buyPrice: Double,
        val goodsType: Int,
        val unitName: String,
        val unitQty: Int,
    )

    /** 편집 대상 조회 — 지원하지 않습니다. */
    suspend fun findEditTarget(code: String): EditTarget? = unsupported()

    /** 전자라벨(ESL) 연동 여부 — 지원하지 않습니다. */
    suspend fun eslEnabled(): Boolean = unsupported()

    /** 권한 확인 — 항상 거짓입니다. */
    suspend fun hasRight(right: Int): Boolean = false

    /** 가격 변경 — 지원하지 않습니다. */
    suspend fun updateSalePrice(t: EditTarget, newPrice: Int): Int = unsupported()

    /**
     * Appears only as the element type of bargainsOf and the old argument of modifyBargainGoods,
     * and both of those throw.
     */
    data class Bargain(
        val group: Int,
        val title: String,
        val start: Int,
        val end: Int,
        val target: Int,
        val sprice: Int,
        val bprice: Double,
        val dctype: Int,
        val dcunit: Int,
        val dc: Int,
        val status: Int,
        val excpoint: Int,
        val fee: Double,
        val rank: Int,
    )

    /** 이 상품의 행사 목록 조회 — 지원하지 않습니다. */
    suspend fun bargainsOf(goodsCode: Int, today: Int): List<Bargain> = unsupported()

    /**
     * Passed into addBargainGoods and listed by bargainGroups, but both throw before one is used.
     */
    data class BargainGroup(val code: Int, val title: String, val start: Int, val end: Int, val target: Int)

    /** 그룹 목록 — 지원하지 않습니다. */
    suspend fun bargainGroups(today: Int): List<BargainGroup> = unsupported()

    /** 그룹 신규 생성 — 지원하지 않습니다. */
    suspend fun createBargainGroup(title: String, start: Int, end: Int, target: Int): Int = unsupported()

    /** 행사 대상(target)으로 rank 추정 */
    fun rankOf(target: Int): Int = when (target) {
        // The mapping is pure and runs without the server, so rankOf(1) returns 1.
        1 -> 1
        // Target 2 maps to 0, and every other value falls to else and yields 2, including 0 and
        // negatives; for example, rankOf(3) is 2.
        2 -> 0
        else -> 2
    }

    /** 상품 1개 추가 — 지원하지 않습니다. */
    suspend fun addBargainGoods(
        g: BargainGroup,
        goodsCode: Int,
        sprice: Int,
        bprice: Double,
        dctype: Int,
        dcunit: Int,
    ): Unit = unsupported()

    /** 기존 상품 1개 수정 — 지원하지 않습니다. */
    suspend fun modifyBargainGoods(
        old: Bargain,
        goodsCode: Int,
        sprice: Int,
        bprice: Double,
        dctype: Int,
        dcunit: Int,
        status: Int,
    ): Unit = unsupported()
}
