/*
 * A supplier's session in one mode, with send status, sent sequence range, line totals and
 * optional try fields.
 */
package kr.velretec.pda.model

data class Session(
    val id: Long,
    val mode: String,
    val supCode: Int,
    val supName: String,
    val createdAt: Long,
    val status: String,
    val sentAt: Long?,
    val seqFrom: Int?,
    val seqTo: Int?,
    val lineCount: Int = 0,
    val total: Double = 0.0,
    val tryDay: Int? = null,
    val tryTime: Int? = null,
    val tryFrom: Int? = null,
    val tryTo: Int? = null,
    val tryLines: String? = null,
) {
    val isPurchase get() = mode == "P"
    /**
     * The N and T codes both count as orders, while only P is a purchase.
     */
    val isOrder get() = mode == "N" || mode == "T"
    val modeLabel get() = modeLabelOf(mode)
}
