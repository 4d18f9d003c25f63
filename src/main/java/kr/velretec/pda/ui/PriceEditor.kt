/*
 * Lets an admin change an item's selling price or set up simple sale-price entries on the POS from
 * the handheld, each step being a chain of Material dialogs. Every public entry first passes
 * through withAdmin, which checks the admin PIN and keeps it unlocked for five minutes, then
 * launches a coroutine on the activity's lifecycleScope. pre runs first and stops the work when
 * ESL is on. LegacyPos is then queried and written, and every failure goes through fail, which
 * plays the error sound and shows a message. onDone is called only after a write succeeds, so the
 * caller can refresh its screen.
 */
package kr.velretec.pda.ui

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.db.LegacyPos
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.dayInt
import kr.velretec.pda.util.todayInt
import kr.velretec.pda.util.won

/**
 * 현장 가격수정 + 간편 특매.
 *  - 변경/특매는 관리자 PIN 확인 후 실행. 인증후 5분 캐시.
 *  - ESL 을 쓰는 POS 에서는 차단(pre). */
object PriceEditor {

    /**
     * Time of the last correct PIN in epoch millis, shared by every caller of this object. It
     * starts at 0, so the first call always prompts.
     */
    private var unlockedAt = 0L

    /** PIN 검증(5분 캐시) 후 block. 미설정이면 차단 안내. */
    fun withAdmin(act: AppCompatActivity, then: () -> Unit) {
        // With no PIN set, every protected action is refused rather than let through.
        if (Prefs.adminPin.isBlank()) {
            MaterialAlertDialogBuilder(act).setMessage(R.string.admin_pin_not_set)
                .setPositiveButton(R.string.ok, null).show(); return
        }
        // Runs the action directly within five minutes of the last unlock. For example, unlocking
        // at T lets calls at T+4 min skip the prompt, while a call at T+5 min prompts again.
        if (System.currentTimeMillis() - unlockedAt < 5 * 60_000L) { then(); return }
        // The password variation masks the digits as they are typed. A correct entry records the
        // time before running then, which restarts the five-minute window.
        val et = numField(act, "").apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        MaterialAlertDialogBuilder(act).setTitle(R.string.admin_pin_title).setView(pad(act, et))
            .setPositiveButton(R.string.ok) { _, _ ->
                if (et.text.toString() == Prefs.adminPin) { unlockedAt = System.currentTimeMillis(); then() }
                else { Sound.error(act)
                    MaterialAlertDialogBuilder(act).setMessage(R.string.admin_pin_wrong)
                        .setPositiveButton(R.string.ok, null).show() }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // ─── 단가수정 ───
    fun editSalePrice(act: AppCompatActivity, barcode: String, onDone: () -> Unit) = withAdmin(act) {
        // The POS lookups are suspend calls, so the flow runs in a coroutine tied to the
        // activity's lifecycle. Both a thrown pre and lookup errors land in the catch below.
        act.lifecycleScope.launch {
            try {
                pre(act)
                // A barcode with no POS item ends the flow with a message and no dialog.
                val t = LegacyPos.findEditTarget(barcode)
                    ?: return@launch fail(act, null, "POS 에서 상품을 찾을 수 없습니다")
                val et = numField(act, t.salePrice.toString())
                // When unitCode > 0 the barcode is a bundle, and the title notes that the price
                // edited is the bundle's price for unitQty pieces.
                val unit = if (t.unitCode > 0) "  [${t.unitName} ${t.unitQty}입 묶음 판매가]" else ""
                MaterialAlertDialogBuilder(act).setTitle(t.name + unit)
                    .setView(pad(act, TextView(act).apply {
                        text = act.getString(R.string.price_edit_now, won(t.salePrice), won(t.buyPrice))
                        textSize = 15f }, et))
                    .setPositiveButton(R.string.price_edit_next) { _, _ ->
                        val np = et.text.toString().toIntOrNull()
                        // Only whole prices from 1 to 100,000,000 are accepted. Blank or
                        // non-numeric input becomes null and is rejected.
                        if (np == null || np <= 0 || np > 100_000_000) return@setPositiveButton fail(act, null, "판매가를 확인하세요")
                        // Entering the current price closes silently, with no confirmation and no
                        // write.
                        if (np == t.salePrice) return@setPositiveButton
                        MaterialAlertDialogBuilder(act).setTitle(R.string.price_edit_confirm_title)
                            .setMessage(act.getString(R.string.price_edit_confirm, t.name, won(t.salePrice), won(np)))
                            .setPositiveButton(R.string.price_edit_do) { _, _ ->
                                act.lifecycleScope.launch {
                                    try {
                                        // The price shown as before in the done message is the
                                        // value updateSalePrice returns, not the one read at
                                        // lookup.
                                        val old = LegacyPos.updateSalePrice(t, np)
                                        Sound.success(act)
                                        MaterialAlertDialogBuilder(act).setMessage(act.getString(R.string.price_edit_done, won(old), won(np)))
                                            .setPositiveButton(R.string.ok, null).show()
                                        // onDone runs only after a successful update. The cancel
                                        // paths and the failure path skip it.
                                        onDone()
                                    } catch (e: Exception) { fail(act, e) }
                                }
                            }.setNegativeButton(R.string.cancel, null).show()
                    }.setNegativeButton(R.string.cancel, null).show()
            } catch (e: Exception) { fail(act, e) }
        }
    }

    // ─── 간편 특매 ───
    fun bargain(act: AppCompatActivity, barcode: String, onDone: () -> Unit) = withAdmin(act) {
        act.lifecycleScope.launch {
            try {
                pre(act)
                // Stops before any item lookup when the POS right check fails.
                if (!LegacyPos.hasRight(216)) return@launch fail(act, null, act.getString(R.string.bargain_no_right, 0))
                val t = LegacyPos.findEditTarget(barcode)
                    ?: return@launch fail(act, null, "POS 에서 상품을 찾을 수 없습니다")
                // Sale entries can only be added to single-unit barcodes, so bundle barcodes are
                // refused before the list is shown.
                if (t.unitCode > 0) return@launch fail(act, null, "묶음(박스) 바코드에는 특매를 걸 수 없습니다. 낱개 바코드를 찍어 주세요.")
                // 오늘 날짜 기준으로 조회한 특매 목록
                val bargains = LegacyPos.bargainsOf(t.goodsCode, todayInt())
                // Builds one row per existing sale entry, prefixed when status is not 1, and
                // appends an add-new row as the last item. That last row's index equals
                // bargains.size.
                val items = bargains.map {
                    (if (it.status == 1) "" else "[중지] ") + "${it.title}  ${short(it.start)}~${short(it.end)}\n" +
                    "특매 ${won(it.sprice)} (${rule(it)}) · 매입 ${won(it.bprice)}" } +
                    act.getString(R.string.bargain_add_new)
                // Picking an index below bargains.size edits that entry. The trailing row starts
                // the new-entry flow.
                MaterialAlertDialogBuilder(act).setTitle(act.getString(R.string.bargain_title, t.name))
                    .setItems(items.toTypedArray()) { _, i ->
                        if (i < bargains.size) editBargain(act, t, bargains[i], onDone)
                        else pickGroup(act, t, onDone)
                    }.setNegativeButton(R.string.cancel, null).show()
            } catch (e: Exception) { fail(act, e) }
        }
    }

    /** 신규 특매 — 그룹 선택 → 값 입력. */
    private fun pickGroup(act: AppCompatActivity, t: LegacyPos.EditTarget, onDone: () -> Unit) {
        act.lifecycleScope.launch {
            // A failed group lookup shows the error and stops before any dialog opens.
            val groups = try { LegacyPos.bargainGroups(todayInt()) } catch (e: Exception) { return@launch fail(act, e) }
            // Row 0 is always create-new-group, so a group sits at i - 1 in the selection handler.
            // target 0 adds no suffix, 1 is labelled high, and any other value is labelled top
            // priority.
            val labels = listOf(act.getString(R.string.bargain_new_group)) + groups.map {
                "${it.title}  ${short(it.start)}~${short(it.end)}" + (if (it.target == 0) "" else " (우선순위 ${if (it.target == 1) "높음" else "최우선"})") }
            MaterialAlertDialogBuilder(act).setTitle(R.string.bargain_pick_group)
                .setItems(labels.toTypedArray()) { _, i ->
                    if (i == 0) newGroup(act, t, onDone) else addForm(act, t, groups[i - 1], onDone)
                }.setNegativeButton(R.string.cancel, null).show()
        }
    }

    /** 특매 그룹 생성 — 이름과 기간만 받고 즉시 만든 뒤 항목 입력으로 넘어간다. */
    private fun newGroup(act: AppCompatActivity, t: LegacyPos.EditTarget, onDone: () -> Unit) {
        val today = todayInt()
        // Today plus six days, so the default period covers seven calendar days including today.
        val weekLater = dayInt(System.currentTimeMillis() + 6 * 86_400_000L)
        // The default name uses short(today) with the slash removed, so 3/7 becomes 37.
        val etTitle = EditText(act).apply { setText("PDA특매 ${short(today).replace("/", "")}"); textSize = 18f }
        val etStart = numField(act, today.toString())   // 시작일은 과거 날짜도 허용
        val etEnd = numField(act, weekLater.toString())
        MaterialAlertDialogBuilder(act).setTitle(R.string.bargain_new_group)
            .setView(pad(act, label(act, "그룹 이름"), etTitle, label(act, "시작일 (YYYYMMDD)"), etStart, label(act, "종료일 (YYYYMMDD)"), etEnd))
            .setPositiveButton(R.string.ok) { _, _ ->
                val s = etStart.text.toString().toIntOrNull() ?: 0
                val e = etEnd.text.toString().toIntOrNull() ?: 0
                val title = etTitle.text.toString().trim()
                // Unparseable dates become 0 and fail validDay. The start may lie in the past, but
                // the end must not be before today and the start must not be after the end.
                if (title.isEmpty() || !validDay(s) || !validDay(e) || s > e || e < today)
                    return@setPositiveButton fail(act, null, "이름과 날짜를 확인하세요 (시작 ≤ 종료, 종료는 오늘 이후)")
                act.lifecycleScope.launch {
                    try {
                        // The group is created with target 0. Its returned code and the entered
                        // values build the BargainGroup locally, so the entry form opens without
                        // reloading the group list.
                        val code = LegacyPos.createBargainGroup(title, s, e, 0)
                        addForm(act, t, LegacyPos.BargainGroup(code, title, s, e, 0), onDone)
                    } catch (ex: Exception) { fail(act, ex) }
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** 선택된 그룹의 기간 안에 특매 항목 추가. */
    private fun addForm(act: AppCompatActivity, t: LegacyPos.EditTarget, g: LegacyPos.BargainGroup, onDone: () -> Unit) {
        // A null old means a new entry, so the status selector is left off the form.
        val f = Form(act, t, null)
        MaterialAlertDialogBuilder(act).setTitle("${g.title} ${short(g.start)}~${short(g.end)}").setView(f.view)
            .setPositiveButton(R.string.bargain_save) { _, _ ->
                val v = f.values()
                    ?: return@setPositiveButton fail(act, null, "특매가·단위를 확인하세요")
                act.lifecycleScope.launch {
                    try {
                        // Reuses the chosen group, so the entry's period is the group's start and
                        // end.
                        LegacyPos.addBargainGoods(g, t.goodsCode, v.sprice, v.bprice, v.dctype, v.dcunit)
                        Sound.success(act)
                        MaterialAlertDialogBuilder(act).setMessage(act.getString(R.string.bargain_added, t.name, won(v.sprice), short(g.start), short(g.end)))
                            .setPositiveButton(R.string.ok, null).show()
                        onDone()
                    } catch (e: Exception) { fail(act, e) }
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** 기존 특매 항목 수정. */
    private fun editBargain(act: AppCompatActivity, t: LegacyPos.EditTarget, old: LegacyPos.Bargain, onDone: () -> Unit) {
        // Prefills the form from the existing entry, and the status selector is shown.
        val f = Form(act, t, old)
        MaterialAlertDialogBuilder(act).setTitle("${old.title} ${short(old.start)}~${short(old.end)}").setView(f.view)
            .setPositiveButton(R.string.bargain_save) { _, _ ->
                val v = f.values()
                    ?: return@setPositiveButton fail(act, null, "특매가·단위를 확인하세요")
                act.lifecycleScope.launch {
                    try {
                        // Unlike addBargainGoods, this call also passes the chosen status, which
                        // lets an entry be paused or resumed.
                        LegacyPos.modifyBargainGoods(old, t.goodsCode, v.sprice, v.bprice, v.dctype, v.dcunit, v.status)
                        Sound.success(act)
                        MaterialAlertDialogBuilder(act).setMessage(R.string.bargain_modified).setPositiveButton(R.string.ok, null).show()
                        onDone()
                    } catch (e: Exception) { fail(act, e) }
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** 신규(old=null)·수정 공용 입력폼. */
    private class Form(act: AppCompatActivity, t: LegacyPos.EditTarget, old: LegacyPos.Bargain?) {
        val etSale = numField(act, old?.sprice?.toString() ?: "")
        /**
         * The purchase price defaults to the entry's bprice, or else the item's buy price. A whole
         * value drops its fraction, so 1200.0 shows as 1200, while 1200.5 stays as typed.
         */
        val etBuy = numField(act, (old?.bprice ?: t.buyPrice).let { if (it == Math.floor(it)) it.toLong().toString() else it.toString() })
        val etUnit = numField(act, (old?.dcunit ?: 1).toString())
        val rbEach = RadioButton(act).apply { text = "N개 이상 사면 개당 특매가"; id = 1001 }
        val rbPer = RadioButton(act).apply { text = "N개마다 특매가 (예: 2개 3,000원)"; id = 1002 }
        /**
         * Radio ids double as the type mapping: 1002 is the every-N option and matches dctype 1,
         * and any other dctype preselects 1001.
         */
        val rg = RadioGroup(act).apply { addView(rbEach); addView(rbPer); check(if (old?.dctype == 1) 1002 else 1001) }
        val rbOn = RadioButton(act).apply { text = "사용"; id = 2001 }
        val rbOff = RadioButton(act).apply { text = "중지"; id = 2002 }
        val rgStatus = RadioGroup(act).apply {
            orientation = LinearLayout.HORIZONTAL
            // For a new entry the group stays on 2001, so values() reports status 1.
            addView(rbOn); addView(rbOff); check(if (old != null && old.status != 1) 2002 else 2001) }
        /**
         * The status label and group are appended after pad only when editing, placing them below
         * the type choice.
         */
        val view: LinearLayout = pad(act,
            TextView(act).apply { text = act.getString(R.string.price_edit_now, won(t.salePrice), won(t.buyPrice)); textSize = 14f },
            label(act, "특매 판매가"), etSale,
            label(act, "특매 매입가"), etBuy,
            label(act, "할인 단위 (개)"), etUnit,
            rg).also { if (old != null) { it.addView(label(act, "상태")); it.addView(rgStatus) } }

        /**
         * Returns null when a field does not parse, the sale price is not positive, the unit is
         * below 1, or the purchase price is negative. A purchase price of 0 is allowed.
         */
        fun values(): Values? {
            val sp = etSale.text.toString().toIntOrNull() ?: return null
            val bp = etBuy.text.toString().toDoubleOrNull() ?: return null
            val du = etUnit.text.toString().toIntOrNull() ?: return null
            if (sp <= 0 || du < 1 || bp < 0) return null
            // Radio id 1002 maps to dctype 1 and the other option to 2, the same codes rule()
            // reads back. Status is 0 only when the paused option is checked.
            return Values(sp, bp, if (rg.checkedRadioButtonId == 1002) 1 else 2, du,
                if (rgStatus.checkedRadioButtonId == 2002) 0 else 1)
        }
    }
    /**
     * Parsed form input, passed field by field to the LegacyPos add or modify call.
     */
    private class Values(val sprice: Int, val bprice: Double, val dctype: Int, val dcunit: Int, val status: Int)

    /**
     * Signals the ESL block by throwing, so each caller's catch shows the message through fail.
     */
    private suspend fun pre(act: AppCompatActivity) {
        if (LegacyPos.eslEnabled()) throw IllegalStateException(act.getString(R.string.price_esl_block))
    }

    /**
     * Message priority is the explicit msg first, then the exception message, then the exception's
     * toString.
     */
    private fun fail(act: AppCompatActivity, e: Exception?, msg: String? = null) {
        Sound.error(act)
        MaterialAlertDialogBuilder(act).setMessage(msg ?: e?.message ?: e.toString())
            .setPositiveButton(R.string.ok, null).show()
    }

    /**
     * dctype 1 reads as every N pieces. For dctype 2 a unit of 1 or less reads as per piece,
     * otherwise N or more. Any other type shows the dc percentage.
     */
    private fun rule(b: LegacyPos.Bargain) = when (b.dctype) {
        1 -> "${b.dcunit}개마다"; 2 -> if (b.dcunit <= 1) "개당" else "${b.dcunit}개 이상"; else -> "${b.dc}%" }
    /**
     * Takes month and day from a YYYYMMDD int without zero padding, so an MMDD part of 0307 gives
     * 3/7.
     */
    private fun short(d: Int) = "%d/%d".format(d / 100 % 100, d % 100)
    /**
     * Checks the range and that month is in 1..12 and day in 1..31, without matching days to the
     * month.
     */
    private fun validDay(d: Int) = d in 20000101..29991231 && (d / 100 % 100) in 1..12 && (d % 100) in 1..31

    /**
     * Select-all on focus means the first keystroke replaces a prefilled value.
     */
    private fun numField(act: AppCompatActivity, v: String) = EditText(act).apply {
        setText(v); inputType = android.text.InputType.TYPE_CLASS_NUMBER; textSize = 22f; setSelectAllOnFocus(true) }
    private fun label(act: AppCompatActivity, s: String) = TextView(act).apply { text = s; textSize = 14f; setPadding(0, 16, 0, 0) }
    private fun pad(act: AppCompatActivity, vararg vs: View) = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        // Applies 20 dp of side padding and half that on top, converted to pixels. At density 2
        // that is 40 px at the sides and 20 px on top.
        val p = (20 * act.resources.displayMetrics.density).toInt(); setPadding(p, p / 2, p, 0)
        vs.forEach { addView(it) } }
}
