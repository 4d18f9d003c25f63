/*
 * Drives a price-lookup screen. Each code that is scanned, typed or tapped in the history list
 * goes through onBarcode. onBarcode clears the result card, resolves the goods in a coroutine and
 * passes the outcome to show. show either fills the card and records history, or turns the card
 * into a tap target for the link dialog. The field current names the code the card belongs to, and
 * every asynchronous result is dropped unless current still matches. The price editors and the
 * link dialog all feed back into this same lookup path.
 */
package kr.velretec.pda.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kr.velretec.pda.Features
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityPriceCheckBinding
import kr.velretec.pda.databinding.ItemHistoryBinding
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.model.HistoryItem
import kr.velretec.pda.scan.CodeParser
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.fmtTime
import kr.velretec.pda.util.marginText
import kr.velretec.pda.util.num
import kr.velretec.pda.util.onEnter
import kr.velretec.pda.util.won
import kr.velretec.pda.util.ymdToShort

/**
 * PriceCheckActivity — 가격 조회
 *  - 인라인 카메라/스캐너로 바코드를 읽어 가격을 카드에 표시.
 *  - 판매가/특가 수정, 미등록 바코드/QR 의 등록/연결.
 *  - 최근 조회 이력(히스토리) 표시 및 전체 삭제.
 */
class PriceCheckActivity : ScanActivityBase() {

    override val barcodeFieldId = R.id.etBarcode

    private lateinit var b: ActivityPriceCheckBinding
    /**
     * Tapping a history row re-runs the full lookup, so it plays a sound and adds a new history
     * entry just like a fresh scan.
     */
    private val adapter = HistoryAdapter { onBarcode(it.barcode, "history") }

    /** 현재 카드에 물린 바코드 — 화면 연 채 백그라운드 새로고침 시 이게 같을 때만 반영. */
    private var current: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPriceCheckBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.btnReset.setOnClickListener { resetScanner() }

        // 인라인 카메라 연결 + 스캔 버튼 배선.
        attachInlineCamera(b.camBox, b.camView)
        bindScanButtons(b.btnBigScan)
        b.numPad.onScan = { triggerScan() }

        // 히스토리 전체 삭제
        b.btnClearHistory.setOnClickListener {
            LocalDb.i.clearHistory()
            loadHistory()
        }

        // 현재 조회 중인 상품의 판매가/특가 수정 후 다시 조회
        b.btnEditPrice.setOnClickListener {
            // Captures current once, so the refresh callback looks up the same code even if
            // current changes while the editor is open. A blank value means nothing has been
            // looked up yet, and the button then does nothing.
            val c = current
            if (c.isNotBlank()) {
                PriceEditor.editSalePrice(this, c) { onBarcode(c, "refresh") }
            }
        }
        b.btnBargain.setOnClickListener {
            // Same capture as the sale-price button, so the bargain editor's refresh targets the
            // code that was showing when it opened.
            val c = current
            if (c.isNotBlank()) {
                PriceEditor.bargain(this, c) { onBarcode(c, "refresh") }
            }
        }

        b.rvHistory.layoutManager = LinearLayoutManager(this)
        b.rvHistory.adapter = adapter

        // 수동 입력: 스캔 가드를 먼저 장착하고 숫자 키패드를 바코드 입력칸에 연결, 확인 시 조회.
        guardScanInto(b.etBarcode)
        b.numPad.bind(b.etBarcode, false)
        b.etBarcode.onEnter {
            val code = b.etBarcode.text.toString().trim()
            if (code.isNotEmpty()) {
                // The field is cleared before the lookup so it is ready for the next input. Input
                // that is empty or only whitespace is ignored.
                b.etBarcode.setText("")
                onBarcode(code, "manual")
            }
        }

        loadHistory()
        // 화면 열리자마자 스캔 가능하도록.
        b.etBarcode.requestFocus()
    }

    /**
     * Replaces the whole list with what LocalDb returns.
     */
    private fun loadHistory() { adapter.submit(LocalDb.i.listHistory()) }

    override fun onBarcode(code: String, source: String) {
        b.numPad.hide()
        // Set before the coroutine starts, so any lookup still in flight for an older code sees a
        // mismatch and gives up.
        current = code
        val parsed = CodeParser.parse(code)
        // 새 스캔에 카드 탭(연결) 핸들러를 해제해, 이전 에러 카드의 탭이 새 바코드로
        // 링크 다이얼로그를 띄우지 못하게 한다. (show 는 에러에만 다시 걸어준다)
        b.cardResult.setOnClickListener(null)
        b.tvName.text = getString(R.string.searching)
        // 조회 전에는 파싱 결과 요약을 보여준다.
        b.tvBarcode.text = CodeParser.describe(parsed)
        b.tvSalePrice.text = ""
        b.tvBargain.visibility = View.GONE
        b.tvDetail.text = ""
        b.rowAdmin.visibility = View.GONE
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(b.root.windowToken, 0)

        lifecycleScope.launch {
            // 1) 상품 조회 결과를 즉시 표시
            val r = GoodsResolver.resolve(code)
            // If another code arrived while resolve was suspended, current differs and this result
            // is discarded without touching the card.
            if (current != code) return@launch
            // The shown code prefers the resolved goods' barcode, then the fallback, then the raw
            // input. For example, a QR that resolves to goods with barcode X shows X rather than
            // the QR text.
            val shown = r.goods?.barcode ?: r.fallbackBarcode ?: code
            show(shown, r.goods, r.error, parsed)

            // 2) 백그라운드: 마스터로 풀었으면 그 바코드를 새로고침해 이 화면 가격 갱신.
            val g = r.goods ?: return@launch
            // Only goods resolved from the master get the second, background refresh.
            if (!g.fromMaster) return@launch
            val fresh = GoodsResolver.refresh(g.barcode) ?: return@launch
            // Compared against the input code, not g.barcode, because current holds what the user
            // entered.
            if (current != code) return@launch          // 그사이 다른 스캔으로 바뀜 → 건너뜀
            // silent = true, so the refresh updates prices without a second sound or history
            // entry.
            show(g.barcode, fresh, null, parsed, true)
        }
    }

    /**
     * 카드 채우기.
     * @param silent true 면 ‘새 조회’가 아닌 갱신(백그라운드 새로고침)이라 소리/히스토리 저장 안 함.
     */
    private fun show(code: String, g: GoodsInfo?, err: String?, parsed: CodeParser.Parsed, silent: Boolean = false) {
        if (g == null) {
            Sound.error(this)
            // An explicit error text wins. Otherwise a QR with no primary code shows qr_unknown,
            // and anything else shows price_not_found.
            b.tvName.text = err ?: if (parsed.isQr && parsed.primary == null) getString(R.string.qr_unknown) else getString(R.string.price_not_found)
            b.tvSalePrice.text = ""
            // The tap hint appears for QR codes or when there is no error. A plain barcode with an
            // error shows no hint, although the card still becomes tappable.
            b.tvDetail.text = if (parsed.isQr || err == null) getString(R.string.link_tap) else ""
            // 카드 전체를 탭하면 등록/연결 다이얼로그 열기
            b.cardResult.setOnClickListener { link(parsed) }
            // 인식 못 한 QR 이면 다이얼로그를 자동으로 열어줌
            if (parsed.isQr && parsed.primary == null && err == null) link(parsed)
            return
        }
        // Goods with unitQty above 1 play the unit sound instead of the found sound.
        if (!silent) { if (g.unitQty > 1) Sound.unit(this) else Sound.found(this) }
        // 여러 입 단위는 이름 뒤에 [단위명 입수입] 로 표시
        b.rowAdmin.visibility = if (Features.PRICE_EDIT) View.VISIBLE else View.GONE
        // For example, with isUnit true, unitName "BOX" and unitQty 12, the title becomes the name
        // followed by "  [BOX 12입]".
        b.tvName.text = g.name + (if (g.isUnit) "  [${g.unitName} ${g.unitQty}입]" else "")
        // 바코드와 사양(비어 있지 않은 것만)을 함께 표시
        b.tvBarcode.text = (if (parsed.isQr) "QR · " else "") +
            listOf(code, g.spec).filter { it.isNotBlank() }.joinToString(" · ") +
            if (g.fromCache) "  " + getString(R.string.goods_from_cache) else ""
        b.tvSalePrice.text = won(g.salePrice)

        // A null bargain price hides the row. Missing start or end dates are passed to ymdToShort
        // as empty strings.
        g.bargainPrice?.let {
            b.tvBargain.visibility = View.VISIBLE
            b.tvBargain.text = getString(
                R.string.price_bargain_fmt,
                won(it),
                ymdToShort(g.bargainFrom ?: ""),
                ymdToShort(g.bargainTo ?: ""),
            )
        } ?: run { b.tvBargain.visibility = View.GONE }

        // 면세여부가 음수(알 수 없음)면 과세 표기 없이 표시
        val detail = if (g.tax < 0) {
            "매입 ${won(g.buyPrice)} · 재고 ${num(g.stock)} · ${marginText(g.buyPrice, g.salePrice)}"
        } else {
            // Only tax == 1 shows tax_yes, and any other non-negative value shows tax_no.
            getString(
                R.string.price_detail_fmt,
                won(g.buyPrice), num(g.stock),
                getString(if (g.tax == 1) R.string.tax_yes else R.string.tax_no),
                marginText(g.buyPrice, g.salePrice),
            )
        }
        // The supplier line is added on its own line only when a non-blank name is found.
        b.tvDetail.text = detail + (supplierName(g).let { if (it.isBlank()) "" else "\n공급사: $it" })

        if (!silent) {
            // History is written only for non-silent shows.
            LocalDb.i.addHistory(
                HistoryItem(code, g.name, g.salePrice, g.buyPrice, g.bargainPrice, System.currentTimeMillis())
            )
        }
        // Runs even for silent refreshes, so the list is reread from LocalDb every time the card
        // is filled.
        loadHistory()
    }

    /** 상품의 공급사 이름 — 상품에 실린 거래처명 우선, 없으면 로컬 거래처 목록에서 코드로 찾는다. */
    private fun supplierName(g: GoodsInfo): String {
        if (g.supName.isNotBlank()) return g.supName
        // A code of zero or below means there is no supplier to look up.
        if (g.supCode <= 0) return ""
        // Scans the full supplier list on each call. If no code matches, the result is an empty
        // string.
        return LocalDb.i.listSuppliers().firstOrNull { it.code == g.supCode }?.display ?: ""
    }

    /** 미등록 바코드/QR → 상품 등록/코드 연결 다이얼로그. */
    private fun link(parsed: CodeParser.Parsed) {
        // The callback points current at the linked barcode, so later price edits target it. Its
        // non-silent show plays a sound and records history.
        LinkGoodsDialog.show(this, parsed) { linked ->
            current = linked.barcode
            // 연결된 상품 정보를 카드에 보여준다.
            show(linked.barcode, linked, null, parsed)
        }
    }

    /** 최근 조회 이력 어댑터. */
    private class HistoryAdapter(val onClick: (HistoryItem) -> Unit) :
        RecyclerView.Adapter<HistoryAdapter.VH>() {

        private var items = listOf<HistoryItem>()
        /**
         * Redraws every row, since the old and new lists are not compared.
         */
        fun submit(list: List<HistoryItem>) { items = list; notifyDataSetChanged() }

        class VH(val b: ItemHistoryBinding) : RecyclerView.ViewHolder(b.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val binding = ItemHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return VH(binding)
        }
        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = items[pos]
            h.b.tvHName.text = item.name
            // Shows the bargain price stored with the entry when there is one, otherwise the sale
            // price.
            h.b.tvHPrice.text = won(item.bargain ?: item.sprice)
            h.b.tvHTime.text = fmtTime(item.lookedAt)
            // Set on every bind, because a recycled holder would otherwise keep the listener for
            // its previous item.
            h.b.root.setOnClickListener { onClick(item) }
        }
    }
}
