/*
 * Outcome of a send: the sequence range sent, the line count and a dry-run flag.
 */
package kr.velretec.pda.model

data class SendResult(
    val seqFrom: Int,
    val seqTo: Int,
    val count: Int,
    val dryRun: Boolean,
)
