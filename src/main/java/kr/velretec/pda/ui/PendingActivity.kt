/*
 * Shows the local sessions that are still OPEN and have at least one line, and sends them all to
 * the server after the user confirms. onResume rebuilds the list and starts a server readiness
 * check that turns the send-all button on or off. Tapping send-all runs confirmSendAll, which
 * opens a dialog, then sendAll, which shows progress and then the result. The flags confirmShowing
 * and sending stop the confirm dialog and the send from running twice. Tapping a row reopens the
 * session or shows its summary, and a long press asks before deleting it.
 */
package kr.velretec.pda.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityPendingBinding
import kr.velretec.pda.databinding.ItemSessionBinding
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.db.Sender
import kr.velretec.pda.model.Session
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.fmtDateTime
import kr.velretec.pda.util.won

/** 미전송(OPEN) 전표 목록 + 전체 전송 화면 */
class PendingActivity : AppCompatActivity() {

    private lateinit var b: ActivityPendingBinding
    private var confirmShowing = false   // 다이얼로그 중복 방지 (연타/처리 중 재진입)
    /**
     * True from the start of sendAll until Sender.send returns. confirmSendAll and sendAll do
     * nothing while it is set, and a pending readiness check reads it so it does not overwrite the
     * progress UI.
     */
    private var sending = false
    /** Number of the newest readiness check; an older check that finishes later leaves the UI alone. */
    private var readyCheck = 0
    /**
     * Created when the activity object is, so it already exists when onCreate attaches it. A tap
     * goes to open, and a long press goes to confirmDelete.
     */
    private val adapter = SessionAdapter(onClick = { open(it) }, onLongClick = { confirmDelete(it) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPendingBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.rvSessions.layoutManager = LinearLayoutManager(this)
        b.rvSessions.adapter = adapter
        b.btnSendAll.setOnClickListener { confirmSendAll() }
    }

    /** 전체 전송 버튼 표시/활성: 미전송(OPEN) 전표가 있을 때만 노출 + 서버 가용성 선확인. */
    private fun refreshSendButton(pending: Int) {
        val check = ++readyCheck
        b.btnSendAll.visibility = if (pending > 0) View.VISIBLE else View.GONE
        // With nothing to send, the button is hidden and no server check is started.
        if (pending == 0) { b.tvSendInfo.text = ""; return }
        // 확인 중엔 비활성 상태로 시작
        b.btnSendAll.isEnabled = false
        b.btnSendAll.alpha = 0.5f
        b.btnSendAll.text = getString(R.string.send_checking)
        // A new check is launched on every refresh, and only the newest one applies its result. It
        // runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val ok = Sender.serverReady()
            // 확인이 끝나기 전에 전송이 시작됐으면 전송 중 UI를 되덮지 않음
            if (sending || check != readyCheck) return@launch
            b.btnSendAll.isEnabled = ok
            b.btnSendAll.alpha = if (ok) 1f else 0.5f
            // The label carries the session count. With 3 pending sessions it is send_all_n filled
            // with 3.
            b.btnSendAll.text = if (ok) getString(R.string.send_all_n, pending)
                                else getString(R.string.send_offline)
            b.tvSendInfo.text = if (ok) ""
                else "Wi-Fi가 연결되면 다시 들어와 주세요. 입력한 내용은 그대로 있습니다."
        }
    }

    private fun confirmSendAll() {
        val db = LocalDb.i
        // 빈 전표(품목 0)는 전송 대상에서 제외 — 목록 표시 기준(lineCount>0)과 일치시킨다.
        val open = db.listSessions().filter { it.status == "OPEN" && it.lineCount > 0 }
        if (open.isEmpty() || sending || confirmShowing) return    // 재진입 가드
        // Example: two sessions with 4 and 2 lines give 6 lines. Their totals are summed the same
        // way and formatted by won.
        val lines = open.sumOf { it.lineCount }
        val total = open.sumOf { it.total }
        confirmShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.send_all)
            .setMessage(getString(R.string.send_all_confirm, open.size, lines, won(total)))
            .setPositiveButton(R.string.send_short) { _, _ -> sendAll(open.map { it.id }) }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { confirmShowing = false }   // 종료 경로가 달라도 가드 확실히 해제
            .show()
    }

    /** 선택한 전표들을 전송하고, 진행 상황은 별도 진행 다이얼로그(전표 i/n)로 표시 */
    private fun sendAll(ids: List<Long>) {
        if (sending) return
        sending = true
        b.btnSendAll.isEnabled = false
        // The progress dialog cannot be cancelled. It stays until Sender.send returns, and it
        // starts at 0 of n.
        val wait = MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.send_all_progress, 0, ids.size))
            .setCancelable(false)
            .show()
        lifecycleScope.launch {
            val o = Sender.send(ids) { i, n ->
                runOnUiThread { wait.setMessage(getString(R.string.send_all_progress, i, n)) }
            }
            wait.dismiss()
            sending = false
            // 전송 결과에 딸린 안내(있는 경우에만 메시지에 붙임)
            val notes = o.notes.joinToString("") { "\n\n" + it }
            // A null failed means every session went through. Any other value takes the
            // partial-result branch and shows sent, remaining and failed.
            if (o.failed == null) {
                Sound.success(this@PendingActivity)
                // Nothing newly sent but some already sent shows send_already instead of a zero
                // count.
                val text = if (o.sent == 0 && o.already > 0) getString(R.string.send_already)
                           else getString(R.string.send_all_done, o.sent, o.lines)
                MaterialAlertDialogBuilder(this@PendingActivity)
                    .setMessage(text + notes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        // 메인 화면으로 돌아가며 그 위의 스택을 비움
                        startActivity(Intent(this@PendingActivity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                    .show()
            } else {
                Sound.error(this@PendingActivity)
                MaterialAlertDialogBuilder(this@PendingActivity)
                    .setMessage(getString(R.string.send_all_partial, o.sent, o.remaining, o.failed) + notes)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
            // Runs on success and on failure, so sent sessions leave the list and the button is
            // checked again.
            onResume()   // 목록 갱신
        }
    }

    override fun onResume() {
        super.onResume()
        val db = LocalDb.i
        // 빈 전표 청소
        db.deleteEmptySessions()
        // 품목이 한 건도 없는 OPEN 전표는 전송할 게 없으므로 목록에서 제외
        val list = db.listSessions().filter { it.status == "OPEN" && it.lineCount > 0 }
        adapter.submit(list)
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // Passes the number of sessions, not the number of lines.
        refreshSendButton(list.size)
    }

    private fun open(s: Session) {
        // An OPEN session resumes in PurchaseActivity, which gets its mode and id. Any other
        // status gets a read-only summary.
        if (s.status == "OPEN") {
            // 미전송 전표 → 재개 (해당 모드 화면으로)
            startActivity(Intent(this, PurchaseActivity::class.java)
                .putExtra("mode", s.mode).putExtra("sessionId", s.id))
        } else {
            // 전송됨 → 읽기 요약 + 삭제
            MaterialAlertDialogBuilder(this)
                .setTitle("${s.modeLabel} · ${s.supName}")
                .setMessage(
                    "전송 완료: ${s.sentAt?.fmtDateTime().orEmpty()}\n" +
                    "바로장부 수신함 번호 ${s.seqFrom?.takeIf { it > 0 } ?: "-"}\n" +
                    "${s.lineCount}품목 · ${won(s.total)}"
                )
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.delete) { _, _ -> confirmDelete(s) }
                .show()
        }
    }

    private fun confirmDelete(s: Session) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.delete_session_confirm)
            .setPositiveButton(R.string.delete) { _, _ -> LocalDb.i.deleteSession(s.id); onResume() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private class SessionAdapter(
        val onClick: (Session) -> Unit,
        val onLongClick: (Session) -> Unit,
    ) : RecyclerView.Adapter<SessionAdapter.VH>() {
        private var items: List<Session> = emptyList()
        /**
         * Replaces the whole list and rebinds every row, with no item-level diffing.
         */
        fun submit(list: List<Session>) { items = list; notifyDataSetChanged() }

        class VH(val b: ItemSessionBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemSessionBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]
            val c = h.b.root.context
            h.b.tvMode.text = s.modeLabel
            h.b.tvMode.setBackgroundColor(c.getColor(when (s.mode) {
                "P"  -> R.color.purchase
                "S"  -> R.color.sale
                "SR" -> R.color.ret
                "N"  -> R.color.order
                "T"  -> R.color.order_ret
                else -> R.color.ret
            }))
            h.b.tvSupplier.text = s.supName
            h.b.tvWhen.text = s.createdAt.fmtDateTime() +
                (s.sentAt?.let { " → 전송 ${it.fmtDateTime()}" } ?: "")
            h.b.tvCount.text = "${s.lineCount}품목 · ${won(s.total)}"
            h.b.tvStatus.text = c.getString(if (s.status == "OPEN") R.string.session_status_open else R.string.session_status_sent)
            h.b.tvStatus.setTextColor(c.getColor(if (s.status == "OPEN") R.color.ret else R.color.send))
            h.b.root.setOnClickListener { onClick(s) }
            // Returning true consumes the long press, so the tap handler does not also fire.
            h.b.root.setOnLongClickListener { onLongClick(s); true }
        }
    }
}
