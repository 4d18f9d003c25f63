package kr.velretec.pda.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityLabelBinding
import kr.velretec.pda.databinding.ItemHistoryBinding
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LegacyPos
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.scan.CodeParser
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.fmtTime
import kr.velretec.pda.util.onEnter

/**
 * 라벨용 바코드 목록 — 스캔한 바코드를 모아 POS로 전송.
 * - 동일 바코드 재스캔: same 음. 신규: found 음.
 * - 미등록은 newItem 음 + "미등록"으로 표시.
 * - 목록 전부 전송 → 전송 완료 시 보낸 항목을 목록에서 삭제.
 */
class LabelActivity : ScanActivityBase() {
    /**
     * Binding for the activity layout; assigned in onCreate before any other method reads it.
     */
    internal lateinit var b: ActivityLabelBinding
    /**
     * Row clicks and long-clicks both route to confirmDelete with the tapped label item.
     */
    private val adapter = Adapter { confirmDelete(it) }
    /**
     * Set while the send confirmation is open, so repeated taps on the send button cannot stack a
     * second dialog; the dialog's dismiss listener clears it.
     */
    private var confirmShowing = false

    override val barcodeFieldId = R.id.etBarcode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLabelBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.btnReset.setOnClickListener { resetScanner() }
        bindScanButtons(b.btnBigScan)
        b.numPad.onScan = { triggerScan() }
        b.btnSend.setOnClickListener { confirmSend() }
        b.btnClear.setOnClickListener {
            // An empty list opens no dialog, so there is nothing to confirm or clear.
            if (LocalDb.i.listLabels().isEmpty()) return@setOnClickListener
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.label_clear_confirm)
                .setPositiveButton(R.string.delete) { _, _ -> LocalDb.i.clearLabels(); refresh() }
                .setNegativeButton(R.string.cancel, null).show()
        }

        b.rvItems.layoutManager = LinearLayoutManager(this)
        b.rvItems.adapter = adapter

        guardScanInto(b.etBarcode)
        b.numPad.bind(b.etBarcode, false)
        // Manual entry via the text field feeds the same onBarcode path as a hardware scan, tagged
        // with source "manual"; the field is emptied first so the next entry starts blank.
        b.etBarcode.onEnter {
            val t = b.etBarcode.text.toString().trim()
            if (t.isNotEmpty()) { b.etBarcode.setText(""); onBarcode(t, "manual") }
        }

        refresh()
        b.etBarcode.requestFocus()
    }

    /**
     * Reloads every label from the local store and replaces the adapter contents wholesale; called
     * after any change to the stored labels.
     */
    internal fun refresh() {
        val list = LocalDb.i.listLabels()
        adapter.submit(list)
        b.tvCount.text = getString(R.string.label_count, list.size)
    }

    override fun onBarcode(code: String, source: String) {
        b.numPad.hide()
        val p = CodeParser.parse(code)
        // A mapped barcode stored for this code's map key wins over the parsed primary value; only
        // when both are null is the scan rejected.
        val bc = LocalDb.i.getQrMap(CodeParser.mapKey(p)) ?: p.primary
        if (bc == null) {
            Sound.error(this)
            b.tvLastName.text = getString(R.string.label_bad_qr)
            b.tvLastCode.text = CodeParser.describe(p)
            return
        }
        // The duplicate check runs before addLabel, so the row being inserted never counts as its
        // own duplicate.
        val isDup = LocalDb.i.listLabels().any { it.barcode == bc }
        // The row is stored at once with no name; the returned id lets the coroutine below update
        // this exact row after the lookup.
        val id = LocalDb.i.addLabel(bc)
        // 동일 바코드 재스캔은 same 음.
        if (isDup) Sound.same(this) else Sound.found(this)

        b.tvLastName.text = getString(R.string.searching)
        b.tvLastCode.text = bc
        refresh()
        b.rvItems.scrollToPosition(0)

        lifecycleScope.launch {
            // reg uses three states: 1 means goods were found, 0 means the lookup answered with no
            // goods and no error, and -1 means the lookup failed or threw.
            var name = ""; var reg = -1; var posCode = bc
            try {
                val r = GoodsResolver.resolve(bc)
                val g = r.goods
                if (g != null) {
                    name = g.name; reg = 1
                    // 단위 상품이 아니고 goodsBarcode가 다르면 전송은 그 값으로.
                    if (!g.isUnit && g.goodsBarcode.isNotBlank() && g.goodsBarcode != bc) {
                        // The stored row's barcode is replaced, so a later send transmits
                        // goodsBarcode rather than the scanned code; posCode mirrors it for
                        // display.
                        LocalDb.i.setLabelBarcode(id, g.goodsBarcode); posCode = g.goodsBarcode
                    }
                } else if (r.error == null) reg = 0
            } catch (_: Exception) {}

            LocalDb.i.setLabelInfo(id, name, reg)
            if (reg == 0) Sound.newItem(this@LabelActivity)
            // The header is updated only if it still shows this scan's code; if another scan
            // arrived during the lookup, its header is left alone.
            if (b.tvLastCode.text.toString() == bc) {
                b.tvLastName.text = when (reg) {
                    1 -> name
                    0 -> getString(R.string.label_unregistered)
                    else -> bc
                }
                b.tvLastCode.text = posCode
            }
            refresh()
        }
    }

    private fun confirmDelete(item: LocalDb.LabelItem) {
        MaterialAlertDialogBuilder(this)
            .setTitle(item.name.ifBlank { item.barcode })
            .setMessage(R.string.label_delete_one)
            .setPositiveButton(R.string.delete) { _, _ -> LocalDb.i.deleteLabel(item.id); refresh() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ── 전송 ────────────────────────────────
    private var sending = false
    private fun confirmSend() {
        val list = LocalDb.i.listLabels()
        // Nothing opens when the list is empty, a send is in flight, or a confirmation is already
        // showing.
        if (list.isEmpty() || sending || confirmShowing) return
        confirmShowing = true
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.label_title)
            .setMessage(getString(R.string.label_send_confirm, list.size))
            .setPositiveButton(R.string.send_short) { _, _ -> send(LocalDb.i.listLabels()) }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener { confirmShowing = false }
            .show()
    }

    /**
     * The sending flag and the disabled button together block a second concurrent send until the
     * finally block resets both.
     */
    private fun send(list: List<LocalDb.LabelItem>) {
        if (sending || list.isEmpty()) return
        sending = true
        val wait = MaterialAlertDialogBuilder(this).setMessage(R.string.sending).setCancelable(false).show()
        b.btnSend.isEnabled = false
        lifecycleScope.launch {
            try {
                // Barcodes are sent in ascending id order; for example, ids 7, 3, 5 are sent as
                // the barcodes of 3, 5 and 7.
                val total = LegacyPos.sendLabels(list.sortedBy { it.id }.map { it.barcode }, Prefs.labelReplace)
                // Only the ids that were sent are deleted, so labels added during transmission
                // stay in the list; on failure nothing is deleted.
                LocalDb.i.deleteLabels(list.map { it.id })
                refresh(); wait.dismiss(); Sound.success(this@LabelActivity)
                MaterialAlertDialogBuilder(this@LabelActivity)
                    .setMessage(getString(R.string.label_send_done, total))
                    .setPositiveButton(R.string.ok, null).show()
            } catch (e: Exception) {
                wait.dismiss(); Sound.error(this@LabelActivity)
                MaterialAlertDialogBuilder(this@LabelActivity)
                    .setMessage(getString(R.string.send_failed, e.message ?: e.toString()))
                    .setPositiveButton(R.string.ok, null).show()
            } finally { b.btnSend.isEnabled = true; sending = false }
        }
    }

    // ── 어댑터 ──────────────────────────────────────
    private class Adapter(val onLong: (LocalDb.LabelItem) -> Unit) :
        RecyclerView.Adapter<Adapter.VH>() {
        private var items: List<LocalDb.LabelItem> = emptyList()
        /**
         * Each submit swaps the whole list and redraws every row; no per-item diffing is done.
         */
        fun submit(l: List<LocalDb.LabelItem>) { items = l; notifyDataSetChanged() }
        class VH(val b: ItemHistoryBinding) : RecyclerView.ViewHolder(b.root)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = items[pos]
            val ctx = h.b.root.context
            // Row numbers count down from the top: with 5 items, position 0 shows "5." and
            // position 4 shows "1.".
            val n = items.size - pos
            // Unregistered rows show the unregistered label, found rows show the name, and any
            // other state shows the name or a fallback text when it is blank.
            h.b.tvHName.text = "$n. " + when (item.registered) {
                0 -> ctx.getString(R.string.label_unregistered)
                1 -> item.name
                else -> item.name.ifBlank { "(이름 확인 안 됨)" }
            }
            h.b.tvHPrice.text = item.barcode
            h.b.tvHPrice.setTextColor(
                ctx.getColor(if (item.registered == 0) R.color.ret else R.color.text_dim))
            h.b.tvHPrice.textSize = 14f
            h.b.tvHTime.text = fmtTime(item.createdAt)
            // The long-click listener returns true to consume the event, so it does not also fire
            // the plain click below.
            h.b.root.setOnLongClickListener { onLong(item); true }
            h.b.root.setOnClickListener { onLong(item) }
        }
    }
}
