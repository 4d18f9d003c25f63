/*
 * Maps mode codes to display labels, passing unknown codes through unchanged; SR counts as both
 * sale and return.
 */
package kr.velretec.pda.model

fun modeLabelOf(mode: String) = when (mode) {
    "N" -> "발주"
    "P" -> "매입"
    "R" -> "반품"
    "S" -> "매출"
    "T" -> "발주반품"
    "SR" -> "매출 반품"
    else -> mode
}
fun isSaleMode(mode: String) = mode == "S" || mode == "SR"
fun isReturnMode(mode: String) = mode == "R" || mode == "SR"
