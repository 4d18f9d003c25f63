/*
 * Entry screen for purchase, return, sale and sale return (and orders): a partner (supplier, or a
 * store in sale modes) picked through SupplierPickActivity, a goods card filled by each scan, typed
 * code or name search, and the lines of today's open session of this mode and partner. A code goes
 * through onBarcodeJob (PurchaseActivityOnBarcode.kt) to showPending, which fills the card and the
 * qty / price fields; btnAdd or Enter stores the card as a Line, creating the session when it is
 * missing. btnSend asks first and then runs sendJob (PurchaseActivitySend.kt). pendingBarcode names
 * the code the card belongs to, so a late lookup for an older code is dropped.
 */
package kr.velretec.pda.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityPurchaseBinding
import kr.velretec.pda.databinding.ItemLineBinding
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.model.Line
import kr.velretec.pda.model.isSaleMode
import kr.velretec.pda.model.modeLabelOf
import kr.velretec.pda.scan.CodeParser
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.num
import kr.velretec.pda.util.onEnter
import kr.velretec.pda.util.startOfToday
import kr.velretec.pda.util.toast
import kr.velretec.pda.util.won

class PurchaseActivity : ScanActivityBase() {

    internal lateinit var b: ActivityPurchaseBinding
    /**
     * The barcode entry field's id, handed to ScanActivityBase through this override.
     */
    override val barcodeFieldId = R.id.etBarcode

    /**
     * Starts as "P", then is replaced by the intent's mode and, when a session is reopened, by
     * that session's mode.
     */
    private var mode = "P"
    /**
     * 0 means no partner has been chosen; the picker result handler finishes the screen when it is
     * still 0.
     */
    private var supCode = 0
    private var supName = ""
    /** 지금 화면의 세션 (0 = 아직 없음, 첫 줄을 담을 때 만든다). */
    private var sessionId = 0L
    /** 거래처(매장)별 단가 — goodsId → 단가. */
    internal var partnerPrices: Map<Int, Double> = emptyMap()

    /** 카드가 대표하는 스캔 코드. 조회가 끝났을 때 이것과 다르면 결과를 버린다. */
    internal var pendingBarcode: String? = null
    /** 카드에 올라 담기를 기다리는 상품. 미등록이면 goodsCode 0 인 자리표시 상품. */
    internal var pending: GoodsInfo? = null
    /**
     * True when the card holds goods that were actually found; it is written into each added line
     * and decides whether prices show on the card.
     */
    private var pendingKnown = false
    /**
     * Set when a send starts; while true, scans are refused and the send button stays disabled.
     */
    internal var sending = false
    /** 전송을 마치고 홈으로 돌아가는 중. */
    internal var closing = false

    /**
     * Tapping a line opens edit for that line.
     */
    private val adapter = LineAdapter { edit(it) }

    private val pickPartner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val d = r.data
        // A cancelled pick keeps the current partner if there is one; with no partner at all, the
        // screen closes.
        if (r.resultCode == RESULT_OK && d != null) setPartner(d.getIntExtra("code", 0), d.getStringExtra("name").orEmpty())
        else if (supCode == 0) finish()   // 거래처 없이는 담을 수 없다
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPurchaseBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A sessionId extra naming a session LocalDb knows overrides both the mode extra and the
        // partner, reopening that session.
        mode = intent.getStringExtra("mode") ?: "P"
        LocalDb.i.getSession(intent.getLongExtra("sessionId", 0L))?.let {
            sessionId = it.id; mode = it.mode; supCode = it.supCode; supName = it.supName
        }

        b.btnBack.setOnClickListener { finish() }
        b.btnReset.setOnClickListener { resetScanner() }
        attachInlineCamera(b.camBox, b.camView)
        bindScanButtons(b.btnBigScan)
        b.numPad.onScan = { triggerScan() }
        b.numPad.onVisibilityChanged = { shown -> b.rowBottom.visibility = if (shown) View.GONE else View.VISIBLE }
        b.btnSupplier.setOnClickListener { askPartner() }
        b.btnReturnToggle.setOnClickListener { toggleReturn() }
        b.btnNameSearch.setOnClickListener { nameSearch() }
        b.btnQtyPlus.setOnClickListener { stepQty(1) }
        b.btnQtyMinus.setOnClickListener { stepQty(-1) }
        b.btnAdd.setOnClickListener { add() }
        b.btnSend.setOnClickListener { confirmSend() }

        b.rvLines.layoutManager = LinearLayoutManager(this)
        b.rvLines.adapter = adapter

        guardScanInto(b.etBarcode, b.etQty, b.etBuy, b.etSale)
        b.numPad.bind(b.etBarcode, false)
        for (et in listOf(b.etQty, b.etBuy, b.etSale)) {
            b.numPad.bind(et, true)
            // Enter in the qty and price fields adds the card, unless justScanned() reports that a
            // scan has just come in.
            et.onEnter { if (!justScanned()) add() }
        }
        b.etBarcode.onEnter {
            val code = b.etBarcode.text.toString().trim()
            // The field is cleared before handing off, so the next typed code starts empty; the
            // source is tagged "manual".
            if (code.isNotEmpty()) { b.etBarcode.setText(""); onBarcode(code, "manual") }
        }

        // Labels and colors come first, then an empty card; a screen with no partner then goes
        // straight to the picker.
        applyMode()
        clearPending()
        if (supCode == 0) askPartner() else setPartner(supCode, supName)
    }

    /**
     * A getter, so it follows mode after toggleReturn changes it.
     */
    private val sale get() = isSaleMode(mode)

    /** 제목·색·거래처 표시를 모드에 맞춘다. */
    private fun applyMode() {
        b.tvTitle.text = modeLabelOf(mode)
        // The else branch covers "R" and "SR", which share the return color.
        b.topBar.setBackgroundColor(getColor(when (mode) {
            "P" -> R.color.purchase
            "S" -> R.color.sale
            "N" -> R.color.order
            "T" -> R.color.order_ret
            else -> R.color.ret
        }))
        // The toggle shows its "on" text for every return-type mode: R, SR and T.
        b.btnReturnToggle.setText(if (mode == "R" || mode == "SR" || mode == "T") R.string.return_toggle_on else R.string.return_toggle)
        b.tvSupplierLabel.text = if (sale) "매장" else "거래처"
        b.btnSupplier.setText(if (sale) R.string.change_store else R.string.change_supplier)
        b.tvBuyLabel.setText(if (sale) R.string.label_sale else R.string.label_buy)
        b.tvSaleLabel.setText(R.string.label_sale_unit)
    }

    private fun askPartner() {
        pickPartner.launch(Intent(this, SupplierPickActivity::class.java).putExtra("mode", mode))
    }

    /** 거래처를 정한다. 담긴 줄이 있는 세션이면 새 거래처로 옮길지 묻는다. */
    private fun setPartner(code: Int, name: String) {
        // Only an open session counts; a sent one is treated as none.
        val cur = LocalDb.i.getSession(sessionId)?.takeIf { it.status == "OPEN" }
        // Asks only when lines exist and the partner actually changes; otherwise it switches
        // without a dialog.
        if (cur != null && cur.supCode != code && cur.lineCount > 0) {
            MaterialAlertDialogBuilder(this).setTitle(R.string.move_lines_title)
                .setMessage(getString(R.string.move_lines_msg, cur.supName, name, cur.lineCount))
                .setPositiveButton(R.string.move_lines_yes) { _, _ ->
                    sessionId = LocalDb.i.moveSessionToSupplier(cur.id, mode, code, name)
                    usePartner(code, name)
                }
                .setNegativeButton(R.string.move_lines_no) { _, _ ->
                    sessionId = LocalDb.i.findOpenSession(mode, code)?.id ?: 0L
                    usePartner(code, name)
                }.show()
            return
        }
        // Keeping the same partner keeps the current session; a different one switches to that
        // partner's open session or 0.
        if (cur == null || cur.supCode != code) sessionId = LocalDb.i.findOpenSession(mode, code)?.id ?: 0L
        usePartner(code, name)
    }

    private fun usePartner(code: Int, name: String) {
        supCode = code; supName = name
        b.tvSupplier.text = name
        refreshLines()
        // Emptied at once so the old partner's prices never apply while the new ones load; a
        // failed load leaves it empty, and prices then come from the goods.
        partnerPrices = emptyMap()
        if (!Prefs.isConfigured() || Prefs.authLocked) return
        lifecycleScope.launch {
            partnerPrices = try {
                if (sale) BaroApi.storePrices(code) else BaroApi.supplierPrices(code)
            } catch (_: Exception) { emptyMap() }
        }
    }

    /** 매입↔반품, 매출↔매출반품, 발주↔발주반품. */
    private fun toggleReturn() {
        // Toggles each mode with its return pair; the else branch turns "T" (or anything unlisted)
        // into "N".
        mode = when (mode) { "P" -> "R"; "R" -> "P"; "S" -> "SR"; "SR" -> "S"; "N" -> "T"; else -> "N" }
        // Each mode has its own open session per partner, so the lines shown change with the
        // toggle.
        sessionId = LocalDb.i.findOpenSession(mode, supCode)?.id ?: 0L
        Sound.mode(this, mode)
        applyMode()
        refreshLines()
    }

    override fun onBarcode(code: String, source: String) {
        // Scans arriving during a send or the close that follows are refused with an error sound.
        if (sending || closing) { Sound.error(this); toast(this, R.string.scan_while_sending); return }
        // Marks this code as the one the card now represents, so a later result for a previous
        // code can be recognized and dropped.
        pendingBarcode = code
        pending = null
        b.cardGoods.setBackgroundResource(R.drawable.bg_card)
        b.cardGoods.setOnClickListener(null)
        b.tvGoodsName.setText(R.string.searching)
        b.tvGoodsInfo.text = code
        b.tvGoodsPrices.text = ""
        lifecycleScope.launch { onBarcodeJob(code) }
    }

    /** 조회 결과를 카드와 입력칸에 올린다. goods == null 이면 미등록 — 그래도 담을 수 있다. */
    internal fun showPending(barcode: String, goods: GoodsInfo?, error: String?, parsed: CodeParser.Parsed) {
        val g = goods ?: GoodsInfo(0, barcode, barcode, "", "", 0.0, 0, 0.0, 0, 0, "", 0)
        pending = g
        pendingKnown = goods != null
        b.cardGoods.setBackgroundResource(if (goods != null) R.drawable.bg_card_found else R.drawable.bg_card_new)
        // Sums the qty of today's sent lines for this mode and partner that match this code: two
        // earlier sends of 3 and 2 show as 5.
        val sentToday = LocalDb.i.sentLinesToday(mode, supCode, startOfToday())
            .filter { it.matchKey == pendingBarcode || it.barcode == barcode }.sumOf { it.qty }
        val notes = listOfNotNull(
            if (g.fromCache) getString(R.string.goods_from_cache) else null,
            error?.let { getString(R.string.goods_offline, it) },
            if (sentToday > 0) getString(R.string.already_sent_today, sentToday) else null,
        )
        if (goods != null) {
            // A pack with unitQty above 1 shows its unit name, or "묶음" when that is blank, and
            // gets the pack sound.
            b.tvGoodsName.text = g.name + if (g.unitQty > 1) "  [${g.unitName.ifBlank { "묶음" }} ${g.unitQty}입]" else ""
            if (g.unitQty > 1) Sound.unit(this) else Sound.found(this)
        } else {
            b.tvGoodsName.setText(R.string.goods_not_found)
            if (error != null) Sound.error(this) else Sound.newItem(this)
        }
        b.tvGoodsInfo.text = ((if (parsed.isQr) "QR · " else "") +
            listOf(barcode, g.spec).filter { it.isNotBlank() }.joinToString(" · ") +
            notes.joinToString("") { "\n$it" })
        showPrices(g)
        b.tvQtyLabel.text = if (g.unitQty > 1) getString(R.string.pack_qty_label, g.unitName.ifBlank { "묶음" }, g.unitQty)
            else getString(R.string.label_qty)
        // Every new card starts at the default quantity from Prefs.
        setTextQuiet(b.etQty, Prefs.defaultQty.toString())
        // The buy field gets the partner price, or the goods' own price, times the pack size: a
        // partner price of 1200 with unitQty 12 gives 14400; unitQty 0 counts as 1.
        setTextQuiet(b.etBuy, priceText(unitPrice(g)))
        setTextQuiet(b.etSale, if (g.salePrice > 0) g.salePrice.toString() else "")
        b.etBuy.visibility = if (Prefs.askBuyPrice) View.VISIBLE else View.GONE
        b.tvBuyLabel.visibility = b.etBuy.visibility
        b.laySale.visibility = if (Prefs.askSalePrice) View.VISIBLE else View.GONE
        // Instant add applies only to found goods; an unknown code always waits for the user.
        if (Prefs.instantAdd && goods != null) { add(); return }
        b.etQty.requestFocus(); b.etQty.selectAll(); b.numPad.show()
    }

    /** 단가: 거래처 단가가 있으면 그것, 없으면 상품 단가. 묶음이면 묶음 단가. */
    private fun unitPrice(g: GoodsInfo): Double =
        (partnerPrices[g.goodsCode] ?: if (sale) g.salePrice.toDouble() else g.buyPrice) * g.unitQty.coerceAtLeast(1)

    /** 입력칸용 가격 글자(쉼표 없이, 0 이면 빈칸). */
    private fun priceText(v: Double) = if (v > 0) num(v).replace(",", "") else ""

    private fun showPrices(g: GoodsInfo) {
        // Placeholder goods get no price line, since their prices are all zero.
        b.tvGoodsPrices.text = if (!pendingKnown) "" else
            "매입 ${won(g.buyPrice)} · 판매 ${won(g.salePrice)} · 재고 ${num(g.stock)}"
    }

    /** 연결이 필요한 코드(알 수 없는 QR): 카드를 눌러, 또는 바로 연결 창을 연다. */
    internal fun showUnknownQr(r: GoodsResolver.Result) {
        Sound.error(this)
        // No pending goods, so add does nothing until a link is made.
        pending = null
        b.cardGoods.setBackgroundResource(R.drawable.bg_card_new)
        b.tvGoodsName.setText(R.string.qr_unknown)
        b.tvGoodsInfo.text = CodeParser.describe(r.parsed) + "\n" + getString(R.string.link_tap)
        b.tvGoodsPrices.text = ""
        val link = {
            LinkGoodsDialog.show(this, r.parsed) { g ->
                pendingBarcode = g.barcode
                showPending(g.barcode, g, null, r.parsed)
            }
        }
        // The card stays tappable, so a cancelled link dialog can be reopened.
        b.cardGoods.setOnClickListener { link() }
        link()
    }

    /** 서버에서 더 새 상품정보가 오면 카드 가격을 바꾼다(사용자가 고치지 않은 칸만). */
    internal fun applyFresh(g: GoodsInfo, fresh: GoodsInfo) {
        // Ignored when the card was cleared or replaced in the meantime.
        val old = pending ?: return
        val buyShown = b.etBuy.text.toString()
        val saleShown = b.etSale.text.toString()
        // Keeps the scanned barcode and the pack unit from the card, so a pack scan stays a pack
        // while taking the fresh prices.
        val nu = fresh.copy(barcode = old.barcode, unitName = old.unitName, unitQty = old.unitQty, fromMaster = g.fromMaster)
        pending = nu
        // Replaced only if the field still shows what the old goods produced: a shown "1000" that
        // the user changed to "950" is kept.
        if (buyShown == priceText(unitPrice(old))) setTextQuiet(b.etBuy, priceText(unitPrice(nu)))
        if (saleShown == (if (old.salePrice > 0) old.salePrice.toString() else ""))
            setTextQuiet(b.etSale, if (nu.salePrice > 0) nu.salePrice.toString() else "")
        showPrices(nu)
    }

    private fun stepQty(d: Int) {
        // Empty or non-numeric text counts as 0, and the result never drops below 1: empty minus 1
        // gives 1, and 3 minus 1 gives 2.
        val q = (b.etQty.text.toString().trim().toIntOrNull() ?: 0) + d
        setTextQuiet(b.etQty, q.coerceAtLeast(1).toString())
    }

    /** 카드의 상품을 오늘 세션에 한 줄로 담는다. */
    private fun add() {
        val g = pending ?: return
        val qty = b.etQty.text.toString().trim().toIntOrNull() ?: 0
        // Zero, negative or unreadable quantities are refused, and focus returns to the qty field.
        if (qty <= 0) { toast(this, R.string.qty_invalid); b.etQty.requestFocus(); return }
        // A blank or unreadable price falls back to the card's unit price, or to the goods' sale
        // price for the sale field.
        val buy = b.etBuy.text.toString().trim().toDoubleOrNull() ?: unitPrice(g)
        val salePrice = b.etSale.text.toString().trim().toIntOrNull() ?: g.salePrice
        // Prefers the current session while it is still open, then any open session for this mode
        // and partner, and creates one only when neither exists.
        val sid = LocalDb.i.getSession(sessionId)?.takeIf { it.status == "OPEN" }?.id
            ?: LocalDb.i.findOpenSession(mode, supCode)?.id
            ?: LocalDb.i.createSession(mode, supCode, supName)
        sessionId = sid
        // Goods with a blank name are stored as unregistered with their barcode.
        val name = g.name.ifBlank { "(미등록) ${g.barcode}" }
        LocalDb.i.addLine(Line(0, sid, g.barcode, g.goodsCode, name, g.spec, qty, buy, salePrice,
            g.unitName, g.unitQty, g.tax, pendingKnown, System.currentTimeMillis(), pendingBarcode.orEmpty()))
        Sound.added(this)
        clearPending()
        // Set after clearPending, which would otherwise reset the name to its waiting text.
        b.tvGoodsName.text = "✓ $name × $qty"
        refreshLines()
        // Position 0 is the row the adapter numbers highest.
        b.rvLines.scrollToPosition(0)
    }

    private fun clearPending() {
        // Clearing pendingBarcode means a lookup that finishes after this no longer matches the
        // card.
        pending = null; pendingBarcode = null; pendingKnown = false
        b.cardGoods.setBackgroundResource(R.drawable.bg_card)
        b.cardGoods.setOnClickListener(null)
        b.tvGoodsName.setText(R.string.goods_waiting)
        b.tvGoodsInfo.text = ""; b.tvGoodsPrices.text = ""
        b.tvQtyLabel.setText(R.string.label_qty)
        setTextQuiet(b.etQty, ""); setTextQuiet(b.etBuy, ""); setTextQuiet(b.etSale, "")
        b.numPad.hide(); b.etBarcode.requestFocus()
    }

    private fun refreshLines() {
        // With no session yet (0), no query is made and the list is empty.
        val lines = if (sessionId > 0) LocalDb.i.listLines(sessionId) else emptyList()
        adapter.submit(lines)
        val sent = LocalDb.i.sentLinesToday(mode, supCode, startOfToday()).size
        b.tvSummary.text = (if (lines.isEmpty()) getString(R.string.summary_empty)
            else getString(R.string.summary_fmt, lines.size, lines.sumOf { it.qty }, won(lines.sumOf { it.total }))) +
            if (sent > 0) "  ·  " + getString(R.string.summary_sent_today, sent) else ""
        refreshSendButton()
    }

    internal fun refreshSendButton() {
        // Send is enabled only while no send is running and the list has at least one line.
        b.btnSend.isEnabled = !sending && adapter.itemCount > 0
    }

    /** 줄 고치기: 수량·단가·매가. 0 수량은 거절, 삭제는 확인 후. */
    private fun edit(l: Line) {
        // Select-all on focus lets a typed value replace the old one at once.
        fun field(v: String, type: Int) = EditText(this).apply { setText(v); inputType = type; setSelectAllOnFocus(true) }
        val qty = field(l.qty.toString(), InputType.TYPE_CLASS_NUMBER)
        // Only the buy price accepts decimals; qty and sale price are whole numbers.
        val buy = field(priceText(l.buyPrice), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val salePrice = field(l.salePrice.toString(), InputType.TYPE_CLASS_NUMBER)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // 16 dp converted to pixels: at density 2.0 this is 32 px on each side.
            val pad = (16 * resources.displayMetrics.density).toInt(); setPadding(pad, 0, pad, 0)
            addView(android.widget.TextView(context).apply { setText(R.string.label_qty) }); addView(qty)
            addView(android.widget.TextView(context).apply { setText(if (sale) R.string.label_sale else R.string.label_buy) }); addView(buy)
            addView(android.widget.TextView(context).apply { setText(R.string.label_sale_unit) }); addView(salePrice)
        }
        MaterialAlertDialogBuilder(this).setTitle(l.name).setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val q = qty.text.toString().trim().toIntOrNull() ?: 0
                // A refused quantity leaves the line unchanged; the dialog still closes when its
                // button is pressed.
                if (q <= 0) { toast(this, R.string.qty_invalid); return@setPositiveButton }
                // A blank or unreadable price keeps the line's old value.
                LocalDb.i.updateLine(l.id, q, buy.text.toString().trim().toDoubleOrNull() ?: l.buyPrice,
                    salePrice.text.toString().trim().toIntOrNull() ?: l.salePrice)
                refreshLines()
            }
            .setNeutralButton(R.string.delete) { _, _ ->
                MaterialAlertDialogBuilder(this).setMessage(getString(R.string.delete_line_confirm, l.name))
                    .setPositiveButton(R.string.delete) { _, _ -> LocalDb.i.deleteLine(l.id); refreshLines() }
                    .setNegativeButton(R.string.cancel, null).show()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** 이름으로 찾기: 로컬 마스터, 없으면 서버. */
    private fun nameSearch() {
        val et = EditText(this).apply { setHint(R.string.search_hint); isSingleLine = true }
        MaterialAlertDialogBuilder(this).setTitle(R.string.search_title).setView(et)
            .setPositiveButton(R.string.search_name) { _, _ ->
                val q = et.text.toString().trim()
                if (q.isEmpty()) return@setPositiveButton
                LinkGoodsDialog.pickByName(this, q, R.string.search_title) { g ->
                    pendingBarcode = g.barcode
                    // A name-search pick has no scanned code, so its barcode is wrapped as a PLAIN
                    // parse to fill the card the same way a scan would.
                    showPending(g.barcode, g, null, CodeParser.Parsed(g.barcode, CodeParser.Kind.PLAIN, g.barcode, listOf(g.barcode)))
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun confirmSend() {
        if (sending) return
        // Nothing happens unless the current session is still open and holds lines.
        val s = LocalDb.i.getSession(sessionId)?.takeIf { it.status == "OPEN" && it.lineCount > 0 } ?: return
        MaterialAlertDialogBuilder(this).setTitle(R.string.send_confirm_title)
            .setMessage(getString(if (sale) R.string.send_confirm_msg_sale else R.string.send_confirm_msg,
                s.supName, s.lineCount, won(s.total)))
            .setPositiveButton(R.string.send_short) { _, _ ->
                sending = true
                b.btnSend.isEnabled = false
                // Not cancelable, so the wait dialog can't be dismissed while the send runs.
                val wait = MaterialAlertDialogBuilder(this).setMessage(R.string.sending).setCancelable(false).show()
                // refreshLines runs after sendJob returns, updating the list and the send button.
                lifecycleScope.launch { sendJob(s, wait); refreshLines() }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 첫 뒤로가기는 숫자패드만 닫는다.
        if (b.numPad.visibility == View.VISIBLE) { b.numPad.hide(); return }
        super.onBackPressed()
    }

    private class LineAdapter(val onClick: (Line) -> Unit) : RecyclerView.Adapter<LineAdapter.VH>() {
        private var items = listOf<Line>()
        /**
         * Replaces the whole list and redraws every row.
         */
        fun submit(l: List<Line>) { items = l; notifyDataSetChanged() }
        class VH(val b: ItemLineBinding) : RecyclerView.ViewHolder(b.root)
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            VH(ItemLineBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: VH, pos: Int) {
            val l = items[pos]
            // Rows are numbered downward: position 0 gets the list size, and the last row gets 1.
            h.b.tvLineName.text = "${items.size - pos}. ${l.name}"
            h.b.tvLineBarcode.text = l.barcode + if (l.unitQty > 1) "  [${l.unitName.ifBlank { "묶음" }} ${l.unitQty}입]" else ""
            h.b.tvLineCalc.text = "${won(l.buyPrice)} × ${l.qty} = ${won(l.total)}"
            // Lines whose isMaster flag is false are marked as unregistered.
            h.b.tvLineFlag.text = if (l.isMaster) "" else "미등록"
            h.b.tvLineQty.text = l.qty.toString()
            h.b.root.setOnClickListener { onClick(l) }
        }
    }
}
