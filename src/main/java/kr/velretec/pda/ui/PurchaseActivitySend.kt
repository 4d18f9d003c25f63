/*
 * Sends this session's purchase slip to the POS through Sender and closes the waiting dialog. It
 * then reports the result with a sound and a dialog. On success it sets closing and returns to
 * MainActivity once OK is pressed. On failure it re-enables the send button. In both cases it
 * clears sending at the end.
 */
package kr.velretec.pda.ui

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kr.velretec.pda.R
import kr.velretec.pda.db.Sender
import kr.velretec.pda.model.Session
import kr.velretec.pda.util.Sound

/** 매입전표를 POS로 전송하고 결과를 다이얼로그로 알린다. */
internal suspend fun PurchaseActivity.sendJob(session: Session, wait: AlertDialog) {
        val o = Sender.send(listOf(session.id))
        wait.dismiss()
        // Done means no failure text and sent plus already of at least one, so sent=0 and
        // already=1 still counts as done and shows the already-sent message.
        val done = o.failed == null && o.sent + o.already >= 1
        if (done) {
            closing = true
            Sound.success(this@sendJob)
            // Each note is appended after a blank line.
            val msg = (if (o.sent >= 1) getString(R.string.send_one_done, o.lines) else getString(R.string.send_already)) +
                    o.notes.joinToString("") { "\n\n$it" }
            MaterialAlertDialogBuilder(this@sendJob).setTitle(R.string.send_to_pos).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok) { _, _ ->
                    startActivity(Intent(this@sendJob, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    finish()
                }.show()
        } else {
            Sound.error(this@sendJob)
            MaterialAlertDialogBuilder(this@sendJob).setTitle(R.string.send_to_pos)
                .setMessage(getString(R.string.send_failed, o.failed ?: getString(R.string.send_nothing)))
                .setPositiveButton(R.string.ok, null).show()
            b.btnSend.isEnabled = true; refreshSendButton()
        }
        // This runs before OK is pressed, because the success dialog only calls finish from its
        // button.
        sending = false
    }
