/*
 * One history entry: a barcode with its name, sale and buy prices, optional bargain and lookedAt
 * time.
 */
package kr.velretec.pda.model

data class HistoryItem(
    val barcode: String,
    val name: String,
    val sprice: Int,
    val bprice: Double,
    val bargain: Int?,
    val lookedAt: Long
)
