/*
 * Shows a searchable list of suppliers, or of stores when the entry mode is a sale mode, and
 * returns the chosen entry's code and display name to the caller as an activity result. The list
 * is first filled from the local database cache, then replaced by a server fetch that is written
 * back to that database. Every search edit and every refresh re-runs the filter and hands the
 * result to the adapter. Scans arrive in onBarcode, and tapping a row, scanning a code and
 * resolving a goods barcode all end in pick, which records recency, sets the result and finishes.
 */
package kr.velretec.pda.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivitySupplierPickBinding
import kr.velretec.pda.databinding.ItemSupplierBinding
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.Supplier
import kr.velretec.pda.model.isSaleMode
import kr.velretec.pda.scan.CodeParser
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.toast

/**
 * 거래처 선택 (검색·스캔).
 * 거래처코드(숫자) 스캔 → 즉시 선택, 품목바코드 스캔 → 해당 품목의 거래처로 자동 선택.
 */
class SupplierPickActivity : ScanActivityBase() {

    override val barcodeFieldId = R.id.etSearch

    private lateinit var b: ActivitySupplierPickBinding
    /**
     * Unfiltered list that render narrows by the search text; onBarcode searches this full list,
     * so a scan can pick an entry hidden by the current filter.
     */
    private var all: List<Supplier> = emptyList()
    /**
     * Row taps go into pick, so tapping and scanning return the same kind of result.
     */
    private val adapter = SupplierAdapter { pick(it) }

    /** 판매 모드 — 거래처→매장 치환 UI. */
    private val sale get() = isSaleMode(intent.getStringExtra("mode") ?: "P")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySupplierPickBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.rvSuppliers.layoutManager = LinearLayoutManager(this)
        b.rvSuppliers.adapter = adapter

        b.btnBack.setOnClickListener { finish() }
        b.btnScan.setOnClickListener { triggerScan() }
        b.btnScan.text = scanButtonLabel
        b.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Re-filters on every change of the search text, including clearing it.
            override fun afterTextChanged(s: Editable?) = render()
        })
        guardScanInto(b.etSearch)

        if (sale) {
            b.tvTitle.setText(R.string.store_pick_title)
            b.tvEmpty.setText(R.string.store_empty)
            b.etSearch.hint = getString(R.string.store_scan_hint)
        }

        // 타이틀 칩 색 — bg_chip 를 진입 모드 (intent extra "mode") 색으로 tint.
        val mode = intent.getStringExtra("mode") ?: "P"
        // Both "SR" and any unknown mode fall through to the ret color, so an unexpected mode
        // string still gets a tinted chip.
        val chipColor = getColor(when (mode) {
            "N" -> R.color.order
            "P" -> R.color.purchase
            "S" -> R.color.sale
            "T" -> R.color.order_ret
            "SR" -> R.color.ret
            else -> R.color.ret
        })
        b.tvTitle.setBackgroundResource(R.drawable.bg_chip)
        b.tvTitle.backgroundTintList =
            android.content.res.ColorStateList.valueOf(chipColor)
        b.tvTitle.setTextColor(getColor(R.color.on_primary))
        // 칩 모양을 위한 padding (14dp × 4dp)
        val p = (14 * resources.displayMetrics.density).toInt()
        val p2 = (4 * resources.displayMetrics.density).toInt()
        b.tvTitle.setPadding(p, p2, p, p2)

        // The cached list is rendered at once so the screen is usable before or without the
        // network.
        all = if (sale) LocalDb.i.listStores() else LocalDb.i.listSuppliers()  // 캐시 즉시, 백그라운드 갱신
        render()
        refreshFromServer()
    }

    private fun refreshFromServer() {
        // Without configuration or while auth is locked, no request is made and the cached list
        // stays.
        if (!Prefs.isConfigured() || Prefs.authLocked) return
        b.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                if (sale) {
                    LocalDb.i.putStores(BaroApi.listStores())
                    // The list is re-read from the database after storing the response, so it
                    // matches what the next cache load will show.
                    all = LocalDb.i.listStores()
                } else {
                    LocalDb.i.putSuppliers(BaroApi.listSuppliers())
                    all = LocalDb.i.listSuppliers()
                }
                render()
            } catch (e: Exception) {
                // On failure the existing list is kept, and the finally block hides the progress
                // bar in both outcomes.
                toast(e.message ?: e.toString())
            } finally {
                b.progress.visibility = View.GONE
            }
        }
    }

    private fun render() {
        val q = b.etSearch.text.toString().trim()
        // Whitespace-only input is trimmed to empty and shows everything. The code only matches as
        // a prefix, so "12" matches 1203 but not 3120, while name and callName match anywhere,
        // ignoring case.
        val list = if (q.isEmpty()) all else all.filter {
            it.name.contains(q, ignoreCase = true) ||
                it.callName.contains(q, ignoreCase = true) ||
                it.code.toString().startsWith(q)
        }
        adapter.submit(list)
        b.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
    }

    // 스캔: 거래처코드면 즉시 선택, 품목바코드면 해당 거래처 자동 선택
    override fun onBarcode(code: String, source: String) {
        // 1) 숫자 거래처코드 우선
        if (code.length <= 6 && code.all { it.isDigit() }) {
            // The comparison is on strings, so a scanned "00123" does not match code 123. A miss
            // falls through to the sale-mode error or to goods resolution.
            val byCode = all.firstOrNull { it.code.toString() == code }
            if (byCode != null) { pick(byCode); return }
        }
        // 판매 모드엔 품목→거래처 치환이 없음 — 매장은 거래처코드로 직접 스캔한다.
        if (sale) {
            Sound.error(this)
            toast(getString(R.string.store_scan_hint))
            return
        }
        // 2) 품목 바코드로 거래처 결정 — GoodsResolver.
        b.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val r = GoodsResolver.resolve(code)
                val g = r.goods
                // The resolver error is raised only when no goods came back. No goods and no error
                // goes to the not-found branch instead.
                if (g == null && r.error != null) throw Exception(r.error)
                val cachedSup = g?.let { gg -> all.firstOrNull { it.code == gg.supCode } }
                // A cached supplier with the goods' supCode is preferred. Otherwise a supplier is
                // built from the goods' own fields, provided the code is positive and the name is
                // not blank.
                if (g != null && (cachedSup != null || (g.supCode > 0 && g.supName.isNotBlank()))) {
                    val display = cachedSup?.display ?: g.supName
                    toast(getString(R.string.supplier_from_goods, g.name, display))
                    pick(cachedSup ?: Supplier(g.supCode, g.supName))
                } else {
                    Sound.error(this@SupplierPickActivity)
                    toast(getString(R.string.supplier_goods_not_found, CodeParser.describe(r.parsed)))
                }
            } catch (e: Exception) {
                toast(e.message ?: e.toString())
            } finally {
                b.progress.visibility = View.GONE
            }
        }
    }

    private fun pick(s: Supplier) {
        // Plays the confirmation sound for the entry mode, which defaults to "P" like the title
        // chip.
        Sound.mode(this, intent.getStringExtra("mode") ?: "P")
        // The last supplier code is remembered only outside sale mode. Stores are only touched for
        // recency.
        if (sale) LocalDb.i.touchStore(s.code) else { LocalDb.i.touchSupplier(s.code); Prefs.lastSupplierCode = s.code }
        // The caller receives "code" and the display text as "name", not the raw name.
        setResult(RESULT_OK, Intent().putExtra("code", s.code).putExtra("name", s.display))
        finish()
    }

    private class SupplierAdapter(val onClick: (Supplier) -> Unit) :
        RecyclerView.Adapter<SupplierAdapter.VH>() {

        private var items: List<Supplier> = emptyList()

        class VH(val b: ItemSupplierBinding) : RecyclerView.ViewHolder(b.root)

        @SuppressLint("NotifyDataSetChanged")
        fun submit(list: List<Supplier>) { items = list; notifyDataSetChanged() }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(
                ItemSupplierBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val s = items[pos]
            h.b.tvCode.text = s.code.toString()
            h.b.tvName.text = s.display
            // Setting an empty string when the call name is blank or equal to the name clears text
            // left over from a recycled row.
            h.b.tvCall.text = if (s.callName.isNotBlank() && s.callName != s.name) s.callName else ""
            // The listener is reset on every bind so a recycled holder reports its current
            // supplier.
            h.b.root.setOnClickListener { onClick(s) }
        }
    }
}
