/*
 * Holds one product record with its codes, prices, stock, supplier, optional bargain window and
 * flags for cache or master origin.
 */
package kr.velretec.pda.model

data class GoodsInfo(
    val goodsCode: Int,
    val barcode: String,
    val goodsBarcode: String,
    val name: String,
    val spec: String,
    val buyPrice: Double,
    val salePrice: Int,
    val stock: Double,
    val tax: Int,
    val supCode: Int,
    val supName: String,
    val status: Int,
    val unitName: String = "",
    val unitQty: Int = 1,     // > 1 이면 묶음(단위상품)
    val bargainPrice: Int? = null,
    val bargainFrom: String? = null,
    val bargainTo: String? = null,
    val fromCache: Boolean = false,
    val fromMaster: Boolean = false
) {
    /**
     * True when the pack quantity exceeds one or any unit name is set, even if unitQty is 1.
     */
    val isUnit get() = unitQty > 1 || unitName.isNotBlank()
}
