package kr.velretec.pda

import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.ui.StockCountActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

/** Stock count (feature off, screen declared): list and send notice. */
@RunWith(RobolectricTestRunner::class)
class StockCountActivityTest {
    @Before fun setUp() { freshDb(); pairWithLedger() }

    private val a by lazy { start<StockCountActivity>() }
    private fun scan(code: String, shows: String) { a.type(R.id.etBarcode, code); idleUntil { a.text(R.id.tvName) == shows } }
    private fun lines() = LocalDb.i.listStock().map { Triple(it.barcode, it.qty, it.note) }

    @Test
    fun countsListAndSendNotice() {
        a.click(R.id.btnSend)
        assertEquals("보낼 품목이 없습니다.", toast())
        scan("8809001001014", "라면 매운맛")
        a.type(R.id.etQty, "3")
        scan("8809001001014", "라면 매운맛")
        assertEquals("재고 85 · 판매가 1,000원  ·  이미 3개 담음", a.text(R.id.tvStock))
        a.type(R.id.etQty, "1")
        scan("8809001999991", "미등록 상품")
        a.type(R.id.etQty, "2")
        assertEquals(listOf(Triple("8809001999991", 2, ""), Triple("8809001001014", 1, ""), Triple("8809001001014", 3, "")), lines())
        a.row(R.id.rvLines, 0).performLongClick()
        dialog().ok()
        assertEquals("2품목 · 합계 4개", a.text(R.id.tvSummary))
        a.click(R.id.btnSend)
        assertEquals("실사 전송에는 POS 사원 코드가 필요합니다.", toast())
    }

    @Test
    fun packFlattenedNextScanCommits() {
        scan("8809001001137", "생수  [박스 24입]")
        a.type(R.id.etQty, "0")
        assertEquals("수량을 확인하세요.", toast())
        a.type(R.id.etQty, "2")
        scan("8809001001014", "라면 매운맛")   // 확정 없이
        assertEquals(listOf(Triple("8809001001021", 48, "박스24입×2")), lines())
    }
}
