/*
 * One entry in a session, carrying product details, quantity and unit packing, with a derived
 * total and comparison key.
 */
package kr.velretec.pda.model

data class Line(
    val id: Long,
    val sessionId: Long,
    val barcode: String,
    val goodsCode: Int,
    val name: String,
    val spec: String,
    val qty: Int,
    val buyPrice: Double,
    val salePrice: Int,
    val unitName: String,
    val unitQty: Int,
    val tax: Int,
    val isMaster: Boolean,
    val createdAt: Long,
    val scanCode: String = ""    // 실제 스캔한 바코드 (matchKey 에 사용)
) {
    /**
     * Quantity times buy price, as a Double: 3 at 1200.5 gives 3601.5.
     */
    val total get() = qty * buyPrice
    /** 비교 키 — scanCode 가 비어 있으면 barcode */
    val matchKey: String get() = if (scanCode.isBlank()) barcode else scanCode
}
