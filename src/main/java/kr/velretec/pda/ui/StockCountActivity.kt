/*
 * Builds a stock-count list one scanned item at a time. A barcode, scanned or typed and confirmed
 * with Enter, goes to onBarcode, which looks it up asynchronously and passes the result to show.
 * show fills the goods card and opens the quantity field. commit turns the open card and the
 * entered quantity into a stored LocalDb line, then clearPending resets the card and refresh
 * redraws the list and summary. A new scan, leaving the screen or pressing send first commits any
 * open card silently, and the sending flag blocks scans and repeat sends while StockSender.send
 * runs.
 */
package kr.velretec.pda.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityStockBinding
import kr.velretec.pda.databinding.ItemLineBinding
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.db.StockSender
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.num
import kr.velretec.pda.util.onEnter
import kr.velretec.pda.util.toast
import kr.velretec.pda.util.won

/**
 * [실사 입력].
 *
 * 바코드 스캔 → 수량 입력으로 실사 내역을 한 줄씩 쌓는다.
 * 미등록 바코드도 스캔값 그대로 한 줄로 담긴다.
 */
class StockCountActivity : ScanActivityBase() {

    private lateinit var b: ActivityStockBinding
    override val barcodeFieldId: Int get() = R.id.etBarcode
    /**
     * Tapping a row opens the quantity editor, and a long press goes straight to the delete
     * confirmation.
     */
    private val adapter = Adapter(onClick = { edit(it) }, onLong = { confirmDelete(it) })
    /**
     * This is the goods shown on the card and waiting for a quantity. When it is null no card is
     * open and commit does nothing.
     */
    private var pending: GoodsInfo? = null
    private var pendingCode: String = ""     // 조회 중인(카드가 대표하는) 바코드
    /**
     * The job is kept so a newer scan can cancel the previous lookup before starting its own.
     */
    private var lookupJob: Job? = null
    /**
     * This is true only while send is running, and onBarcode, confirmSend, send and onPause all
     * check it.
     */
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityStockBinding.inflate(layoutInflater); setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        b.btnSend.setOnClickListener { confirmSend() }
        b.btnAdd.setOnClickListener { commit() }
        bindScanButtons(b.btnBigScan)
        b.numPad.onScan = { triggerScan() }
        b.rvLines.layoutManager = LinearLayoutManager(this)
        b.rvLines.adapter = adapter
        guardScanInto(b.etBarcode, b.etQty)
        b.numPad.bind(b.etBarcode, showOnFocus = false)
        b.numPad.bind(b.etQty, showOnFocus = true)

        // The typed code is trimmed and the field is cleared before the lookup. Blank input is
        // ignored, and the source is reported as "manual".
        onEnter(b.etBarcode) {
            val code = b.etBarcode.text.toString().trim()
            if (code.isNotEmpty()) { b.etBarcode.setText(""); onBarcode(code, "manual") }
        }
        onEnter(b.etQty) { if (!justScanned()) commit() }

        // The screen starts with the empty waiting card and the already stored lines, so lines
        // saved earlier appear on open.
        clearPending()
        refresh()
    }

    override fun onBarcode(code: String, source: String) {
        // While sending, scans are refused with an error sound and a toast instead of being
        // queued.
        if (sending) { Sound.error(this); toast(this, R.string.scan_while_sending); return }
        if (pending != null) commit(silent = true)  // 수량칸에 타자 중이면 커밋, 확정 소리 X
        lookupJob?.cancel()
        // pendingCode is set before the launch so the check after resolve can tell whether this
        // scan is still the latest one.
        pendingCode = code
        b.tvName.setText(R.string.searching)
        b.tvInfo.text = code
        b.tvStock.text = ""
        lookupJob = lifecycleScope.launch {
            val r = GoodsResolver.resolve(code)
            // For example, if A is scanned and then B, A's lookup finishes and finds pendingCode
            // equal to B, so its result is dropped.
            if (pendingCode != code) return@launch      // 그새 다음 바코드 스캔
            // The card barcode prefers the resolved goods barcode, then the resolver's fallback,
            // then the raw scanned code.
            show(r.goods?.barcode ?: r.fallbackBarcode ?: code, r.goods)
        }
    }

    /** 조회 결과를 카드에 띄우고 수량 입력을 연다. g == null이면 미등록 상품. */
    private fun show(code: String, g: GoodsInfo?) {
        // When there is no match, the open card is a GoodsInfo built from the scanned code with
        // goodsCode 0, which commit treats as unregistered.
        val info = g ?: GoodsInfo(0, code, code, "", "", 0.0, 0, 0.0, 0, 0, "", 0)
        pending = info
        // "이미 담음" 참고표시 — 실사 내역에 담긴 같은 상품의 합계.
        val already = LocalDb.i.listStock().filter {
            // Registered goods match stored lines by goodsCode, so different barcodes of one
            // product add up. Otherwise lines match by exact barcode.
            if (g != null && g.goodsCode != 0) it.goodsCode == g.goodsCode else it.barcode == code
        }.sumOf { it.qty }

        if (g != null) {
            b.cardGoods.setBackgroundResource(R.drawable.bg_card_found)
            // The suffix appears only for packs. For example, a blank unitName with unitQty 12
            // gives "  [묶음 12입]".
            val pack = if (g.unitQty > 1) "  [${g.unitName.ifBlank { "묶음" }} ${g.unitQty}입]" else ""
            b.tvName.text = g.name + pack
            b.tvInfo.text = listOf(g.goodsBarcode.ifBlank { code }, g.spec)
                .filter { it.isNotBlank() }.joinToString(" · ")
            b.tvStock.text = getString(R.string.stock_now, g.stock.num(), g.salePrice.won()) +
                (if (already > 0) "  ·  ${getString(R.string.stock_already, already)}" else "")
            b.tvQtyLabel.text = if (g.unitQty > 1)
                getString(R.string.stock_qty_pack, g.unitName.ifBlank { "묶음" }, g.unitQty)
                else getString(R.string.stock_qty_label)
            // The sound is chosen in priority order: pack first, then already counted, then plain
            // found.
            if (g.unitQty > 1) Sound.unit(this) else if (already > 0) Sound.same(this) else Sound.found(this)
        } else {
            b.cardGoods.setBackgroundResource(R.drawable.bg_card_new)
            b.tvName.setText(R.string.goods_not_found)
            b.tvInfo.text = code
            b.tvStock.text = if (already > 0) getString(R.string.stock_already, already) else ""
            b.tvQtyLabel.text = getString(R.string.stock_qty_label)
            Sound.newItem(this)
        }
        // The quantity is cleared without triggering listeners, then focused with the pad shown so
        // the next keys type the count.
        setTextQuiet(b.etQty, ""); b.etQty.requestFocus(); b.numPad.show()
    }

    /** silent=true: 스캔·보내기·화면 이탈이 커밋을 겸한 경우(확정 소리·안내 없음). */
    private fun commit(silent: Boolean = false) {
        val g = pending ?: return
        // Blank or non-numeric input becomes 0 and falls into the rejection branch below.
        val entered = b.etQty.text.toString().trim().toIntOrNull() ?: 0
        if (entered <= 0) {
            // 0 등록 자체가 무의미 — 카드를 비우고 바코드 포커스로. 빈 줄이 생기지 않는다.
            if (silent) clearPending() else { toast(this, R.string.qty_invalid); b.etQty.requestFocus(); return }
            return
        }
        val registered = g.goodsCode != 0
        // 묶음 상품은 입력한 묶음 수를 낱개로 환산한다.
        val mult = if (registered && g.unitQty > 1) g.unitQty else 1
        // For example, a registered pack with unitQty 12 and 3 entered stores 36 with the note
        // "<unit>12입×3". Unregistered goods always use a multiplier of 1.
        val flat = entered * mult
        val barcode = if (registered && g.goodsBarcode.isNotBlank()) g.goodsBarcode else g.barcode
        val name = g.name.ifBlank { "(미등록) ${g.barcode}" }
        val note = if (mult > 1) "${g.unitName.ifBlank { "묶음" }}${mult}입×${entered}" else ""
        // Unregistered lines are stored with goodsCode 0 and price 0.
        LocalDb.i.addStock(barcode, if (registered) g.goodsCode else 0, name, flat,
            if (registered) g.salePrice else 0, note)
        clearPending(); refresh()
        // This scrolls to the first row, which the adapter numbers highest.
        b.rvLines.scrollToPosition(0)
        if (!silent) {
            Sound.added(this)
            // This overwrites the waiting text just set by clearPending, and it happens only for
            // explicit commits.
            b.tvName.text = "✓ $name × $flat"
        }
    }

    private fun clearPending() {
        // Clearing pendingCode also makes any lookup still in flight fail its pendingCode check,
        // so that lookup cannot reopen the card.
        pending = null; pendingCode = ""
        b.cardGoods.setBackgroundResource(R.drawable.bg_card)
        b.tvName.setText(R.string.stock_waiting)
        b.tvInfo.text = ""; b.tvStock.text = ""
        b.tvQtyLabel.text = getString(R.string.stock_qty_label)
        setTextQuiet(b.etQty, "")
        b.numPad.hide(); b.etBarcode.requestFocus()
    }

    /**
     * The list is reread from LocalDb every time. For example, lines of 36 and 5 give a summary of
     * 2 lines and 41 in total.
     */
    private fun refresh() {
        val lines = LocalDb.i.listStock()
        adapter.submit(lines)
        b.tvSummary.text = if (lines.isEmpty()) getString(R.string.stock_empty)
            else getString(R.string.stock_summary, lines.size, lines.sumOf { it.qty })
    }

    /**
     * The new quantity must be a positive integer. Zero or non-numeric input shows a toast and
     * leaves the line unchanged.
     */
    private fun edit(l: LocalDb.StockLine) {
        val et = EditText(this).apply {
            setText(l.qty.toString()); inputType = InputType.TYPE_CLASS_NUMBER
            textSize = 24f; setSelectAllOnFocus(true)
        }
        MaterialAlertDialogBuilder(this).setTitle(l.name)
            .setMessage(R.string.stock_edit_msg)
            .setView(et)
            .setPositiveButton(R.string.save) { _, _ ->
                val v = et.text.toString().toIntOrNull() ?: 0
                if (v <= 0) { toast(this, R.string.qty_invalid); return@setPositiveButton }
                LocalDb.i.updateStockQty(l.id, v); refresh()
            }
            .setNeutralButton(R.string.delete) { _, _ -> confirmDelete(l) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * After confirmation, only this line's id is deleted and the list is redrawn.
     */
    private fun confirmDelete(l: LocalDb.StockLine) {
        MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.delete_line_confirm, l.name))
            .setPositiveButton(R.string.delete) {
                _, _ -> LocalDb.i.deleteStock(listOf(l.id)); refresh() }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private var confirmShowing = false

    private fun confirmSend() {
        // An open card is committed first so it counts toward the emptiness check. An empty list
        // shows send_nothing, and otherwise stock_need_emp is shown.
        if (sending || confirmShowing) return
        if (pending != null) commit(silent = true)   // 미확정 카드는 커밋 후 판단
        val all = LocalDb.i.listStock()
        if (all.isEmpty()) { toast(this, R.string.send_nothing); return }
        toast(this, R.string.stock_need_emp)
    }

    private fun send() {
        if (sending) return
        // The flag and the disabled button block re-entry, and the wait dialog cannot be cancelled
        // while the send runs.
        sending = true; b.btnSend.isEnabled = false
        val wait = MaterialAlertDialogBuilder(this)
            .setMessage(R.string.sending).setCancelable(false).show()
        lifecycleScope.launch {
            val out = StockSender.send()
            // The wait dialog and flags are reset whatever the outcome, then the stored lines are
            // reread.
            wait.dismiss(); sending = false; b.btnSend.isEnabled = true
            refresh()
            // A null failed value means success. The dialog shows the sheet, the line count and an
            // optional note.
            if (out.failed == null) {
                Sound.success(this@StockCountActivity)
                MaterialAlertDialogBuilder(this@StockCountActivity)
                    .setMessage(getString(R.string.stock_send_done, out.sheet, out.lines) +
                        (if (out.note == null) "" else "\n\n" + out.note))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        startActivity(Intent(this@StockCountActivity, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        finish()
                    }
                    .show()
            } else {
                // On failure the screen and its lines stay as they are, and only the error text
                // from out.failed is shown.
                Sound.error(this@StockCountActivity)
                MaterialAlertDialogBuilder(this@StockCountActivity)
                    .setMessage(getString(R.string.send_failed, out.failed))
                    .setPositiveButton(R.string.ok, null).show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen commits an open card silently, except while sending.
        if (!sending && pending != null) commit(silent = true)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The first back press only closes the number pad.
        if (b.numPad.visibility == android.view.View.VISIBLE) { b.numPad.hide(); return }
        super.onBackPressed()
    }

    private class Adapter(
        val onClick: (LocalDb.StockLine) -> Unit,
        val onLong: (LocalDb.StockLine) -> Unit,
    ) : RecyclerView.Adapter<Adapter.VH>() {
        private var items = listOf<LocalDb.StockLine>()
        /**
         * The whole list is replaced, so every visible row is rebound.
         */
        fun submit(l: List<LocalDb.StockLine>) { items = l; notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) = VH(
            ItemLineBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val l = items[pos]
            h.b.root.alpha = 1f   // 재사용 뷰의 알파 초기화
            // Rows are numbered from the bottom. With 5 items, position 0 shows "5." and position
            // 4 shows "1.".
            h.b.tvLineName.text = "${items.size - pos}. ${l.name}"
            // The note is bracketed only when it is not blank, for example a pack note.
            h.b.tvLineBarcode.text = l.barcode + (if (l.note.isBlank()) "" else "  [${l.note}]")
            h.b.tvLineCalc.text = "실사 ${l.qty}개"
            // goodsCode 0 marks a line stored from an unregistered scan.
            h.b.tvLineFlag.text = if (l.goodsCode == 0) "미등록" else ""
            h.b.root.setOnClickListener { onClick(l) }
            // Returning true consumes the long press, so no click follows it.
            h.b.root.setOnLongClickListener { onLong(l); true }
        }
        class VH(val b: ItemLineBinding) : RecyclerView.ViewHolder(b.root)
    }
}
