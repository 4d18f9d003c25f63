/*
 * A supplier record whose display text falls back to callName when name is blank.
 */
package kr.velretec.pda.model

data class Supplier(
    val code: Int,
    val name: String,
    val callName: String = "",
    val lastUsed: Long = 0,
) {
    val display get() = name.ifBlank { callName }
}
