/*
 * The home screen, the app's start. Its buttons open the entry screens (purchase, return, sale),
 * price check, pending sends and settings; the drawer holds the less frequent jobs: master
 * download, connection test, local cleanup, sent history, scanner state, other apps, help, about
 * and the version. Every resume refreshes the status line from Prefs and a ping, the pending count
 * and the last auto-send result, and starts MasterSync, which itself skips a fresh master.
 */
package kr.velretec.pda.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.BuildConfig
import kr.velretec.pda.Features
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityMainBinding
import kr.velretec.pda.db.AutoSender
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.LegacyPos
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.db.MasterSync
import kr.velretec.pda.scan.DataWedge
import kr.velretec.pda.scan.DeviceProfile
import kr.velretec.pda.scan.EmdkScanner
import kr.velretec.pda.scan.EmdkSupport
import kr.velretec.pda.scan.ScanKeyService
import kr.velretec.pda.util.fmtDateTime
import kr.velretec.pda.util.toast
import kr.velretec.pda.util.won

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or lifecycle call reads it; touching it earlier
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // The mode letter travels as the "mode" extra; PurchaseActivity reads it and falls back to
        // "P" when it is missing.
        b.btnPurchase.setOnClickListener { openEntry("P") }
        b.btnReturn.setOnClickListener { openEntry("R") }
        b.btnSale.setOnClickListener { openEntry("S") }
        b.btnPrice.setOnClickListener { open(PriceCheckActivity::class.java) }
        b.btnPending.setOnClickListener { open(PendingActivity::class.java) }
        // With Features.LABEL off the button is GONE; its listener is still set, but a GONE view
        // takes no taps.
        b.btnLabel.visibility = if (Features.LABEL) View.VISIBLE else View.GONE
        b.btnLabel.setOnClickListener { open(LabelActivity::class.java) }
        b.btnSettings.setOnClickListener { open(SettingsActivity::class.java) }
        b.btnMenu.setOnClickListener { b.drawer.openDrawer(GravityCompat.START) }

        // The same feature switches hide the order and stock-count drawer items; their menu
        // handlers below are still installed.
        b.dmOrder.visibility = if (Features.ORDER) View.VISIBLE else View.GONE
        b.dmStock.visibility = if (Features.STOCK_COUNT) View.VISIBLE else View.GONE
        // Orders open the same entry screen as purchases, told apart only by mode "N".
        menu(b.dmOrder) { openEntry("N") }
        menu(b.dmStock) { open(StockCountActivity::class.java) }
        menu(b.dmMaster) { syncMaster() }
        menu(b.dmConn) { testConnection() }
        menu(b.dmCleanup) { cleanup() }
        menu(b.dmHistory) { history() }
        menu(b.dmScanner) { scannerState() }
        menu(b.dmApps) { otherApps() }
        menu(b.dmHelp) {
            MaterialAlertDialogBuilder(this).setTitle(R.string.dm_help).setMessage(HELP)
                .setPositiveButton(R.string.ok, null).show()
        }
        menu(b.dmSettings) { open(SettingsActivity::class.java) }
        menu(b.dmAbout) { open(AboutActivity::class.java) }
        // One formatted string feeds both the home title area and the drawer item.
        val version = getString(R.string.version_fmt, BuildConfig.VERSION_NAME)
        b.tvVersion.text = version
        b.dmVersion.text = version
        // The "checkUpdate" extra asks SettingsActivity to check for an update on arrival, rather
        // than just opening settings.
        menu(b.dmVersion) {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("checkUpdate", true))
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before refresh and start so progress from this start reaches showMaster;
        // runOnUiThread moves the update onto the main thread, where views must be touched.
        MasterSync.listener = { runOnUiThread { showMaster() } }
        refresh()
        MasterSync.start()
    }

    override fun onPause() {
        super.onPause()
        // Cleared so MasterSync stops touching this screen's views while it is not in front.
        MasterSync.listener = null
    }

    private fun open(cls: Class<*>) = startActivity(Intent(this, cls))

    private fun openEntry(mode: String) =
        startActivity(Intent(this, PurchaseActivity::class.java).putExtra("mode", mode))

    /** 서랍 항목: 서랍을 닫고 실행. */
    private fun menu(v: View, action: () -> Unit) = v.setOnClickListener {
        // Closes the drawer before running the action, so any dialog or screen the action opens
        // appears over the home content.
        b.drawer.closeDrawer(GravityCompat.START)
        action()
    }

    private fun refresh() {
        // A blank mart name falls back to the app name; refreshStatus may replace both texts with
        // the server's store name later.
        val mart = Prefs.martName.ifBlank { getString(R.string.app_name) }
        b.tvTitle.text = mart
        b.dhMart.text = mart
        b.dhInfo.text = "${Prefs.deviceName}\n${Prefs.deviceId}"
        val n = LocalDb.i.openSessionCount()
        // A count of 0 or less shows the "none pending" text instead of a number.
        b.btnPending.text = if (n > 0) getString(R.string.home_pending, n) else getString(R.string.home_pending_none)
        // An empCode of 0 counts as no employee: the line is hidden, though its text is still
        // filled.
        b.tvEmp.visibility = if (LegacyPos.empCode != 0) View.VISIBLE else View.GONE
        b.tvEmp.text = getString(R.string.emp_code, LegacyPos.empCode)
        b.tvScanner.text = scanInput()
        showMaster()
        refreshStatus()
    }

    /** 지금 쓰는 스캔 입력. */
    private fun scanInput(): String = when {
        // The first matching branch wins: EMDK only when it is both usable and active, then
        // DataWedge, then the device's own scanner, and the camera last.
        EmdkSupport.usable(this) && EmdkScanner.active -> "EMDK · ${DeviceProfile.name}"
        DataWedge.isAvailable(this) -> getString(R.string.scanner_datawedge)
        DeviceProfile.kteScanner -> DeviceProfile.name
        else -> getString(R.string.scanner_camera)
    }

    private fun refreshStatus() {
        // Both early returns leave a fixed status and skip the network ping entirely.
        if (!Prefs.isConfigured()) { b.tvStatus.setText(R.string.status_not_configured); return }
        if (Prefs.authLocked) { b.tvStatus.setText(R.string.auth_locked); return }
        b.tvStatus.setText(R.string.status_checking)
        // Tied to lifecycleScope, so the ping is cancelled if the activity is destroyed before it
        // answers.
        lifecycleScope.launch {
            b.tvStatus.text = try {
                val p = BaroApi.pingInfo()
                if (p.storeName.isNotBlank()) { b.tvTitle.text = p.storeName; b.dhMart.text = p.storeName }
                // Minutes the device clock runs ahead of the server, truncated toward zero: 7 min
                // 30 s ahead gives 450000 ms, which is 7 and draws a warning at the 5-minute mark;
                // 4 min 59 s gives 4 and no warning; a device behind the server gives a negative
                // value; a null server time gives no warning.
                val skew = p.serverTimeMs?.let { (System.currentTimeMillis() - it) / 60000 }
                getString(R.string.status_ok, p.storeName.ifBlank { Prefs.martName }) +
                    if (skew != null && kotlin.math.abs(skew) >= 5) "\n" + getString(R.string.clock_skew_warn, kotlin.math.abs(skew)) else ""
            } catch (e: Exception) {
                // Any failure, including a network error, ends up as the status text rather than
                // propagating.
                getString(R.string.status_fail, e.message ?: e.toString())
            }
        }
    }

    /** 마스터 동기화 진행·결과를 알림줄에. 돌고 있지 않고 오류도 없으면 자동전송 결과를 둔다. */
    private fun showMaster() {
        // Priority: running progress first, then the last sync error, and only then the auto-send
        // result.
        val text = when {
            MasterSync.running -> getString(R.string.master_loading, MasterSync.percent)
            MasterSync.lastError != null -> getString(R.string.master_failed, MasterSync.lastError)
            else -> AutoSender.lastResult
        }
        b.tvNotice.text = text
        // A blank result hides the notice line altogether.
        b.tvNotice.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    private fun syncMaster() {
        // Same guard as refreshStatus: an unconfigured or locked device gets a toast and no sync.
        if (!Prefs.isConfigured() || Prefs.authLocked) { toast(this, R.string.status_not_configured); return }
        // force makes MasterSync run even when its master is fresh; the toast appears only if
        // running is true after the call.
        MasterSync.start(force = true)
        if (MasterSync.running) toast(this, R.string.master_started)
        showMaster()
    }

    private fun testConnection() {
        lifecycleScope.launch {
            // A thrown error is shown in the same dialog as a success message, so the user always
            // gets one dialog.
            val msg = try { BaroApi.testConnection() } catch (e: Exception) { e.message ?: e.toString() }
            MaterialAlertDialogBuilder(this@MainActivity).setTitle(R.string.dm_conn).setMessage(msg)
                .setPositiveButton(R.string.ok, null).show()
            // Re-pings afterwards so the home status line matches what the test just found.
            refreshStatus()
        }
    }

    private fun cleanup() {
        // List order is dialog order, and an index into this list is also the index into picked.
        val jobs = listOf<Pair<Int, () -> Unit>>(
            R.string.cleanup_sent to { LocalDb.i.deleteSentSessions() },
            R.string.cleanup_open to { LocalDb.i.deleteOpenSessions() },
            R.string.cleanup_history to { LocalDb.i.clearHistory() },
            R.string.cleanup_labels to { LocalDb.i.clearLabels() },
            R.string.cleanup_qr to { LocalDb.i.clearQrMap() },
            R.string.cleanup_cache to { LocalDb.i.clearGoodsCache() },
        )
        // All entries start unchecked; the dialog writes each toggle back into this array.
        val picked = BooleanArray(jobs.size)
        MaterialAlertDialogBuilder(this).setTitle(R.string.cleanup_title)
            .setMultiChoiceItems(jobs.map { getString(it.first) }.toTypedArray(), picked) { _, i, on -> picked[i] = on }
            .setPositiveButton(R.string.delete) { _, _ ->
                if (picked.none { it }) return@setPositiveButton
                // Runs only the checked jobs, in list order; refresh then updates the pending
                // count and other texts they may have changed.
                jobs.filterIndexed { i, _ -> picked[i] }.forEach { it.second() }
                toast(this, R.string.cleanup_done)
                refresh()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** 전송한 전표 목록 — 누르면 요약. */
    private fun history() {
        // Only sessions whose status is exactly "SENT" are listed; open and other states are left
        // out.
        val sent = LocalDb.i.listSessions().filter { it.status == "SENT" }
        val dlg = MaterialAlertDialogBuilder(this).setTitle(R.string.dm_history).setPositiveButton(R.string.ok, null)
        if (sent.isEmpty()) { dlg.setMessage("전송한 전표가 없습니다.").show(); return }
        // Each item is two lines; a null sentAt prints as an empty date.
        dlg.setItems(sent.map { "${it.modeLabel} · ${it.supName}\n${it.sentAt?.fmtDateTime().orEmpty()} · ${it.lineCount}품목" }.toTypedArray()) { _, i ->
            val s = sent[i]
            MaterialAlertDialogBuilder(this).setTitle("${s.modeLabel} · ${s.supName}")
                .setMessage(
                    "전송 완료: ${s.sentAt?.fmtDateTime().orEmpty()}\n" +
                    "바로장부 수신함 번호 ${s.seqFrom?.takeIf { it > 0 } ?: "-"}\n" +
                    "${s.lineCount}품목 · ${won(s.total)}"
                )
                .setPositiveButton(R.string.ok, null).show()
        }.show()
    }

    private fun scannerState() {
        // Checked once and used both for the message and to decide whether the reconfigure button
        // is offered.
        val dw = DataWedge.isAvailable(this)
        val msg = listOf(
            "단말: ${DeviceProfile.name}",
            if (dw) getString(R.string.dw_present, DataWedge.version(this).ifBlank { DataWedge.dwVersion }) +
                "\n응답: ${DataWedge.lastResult.ifBlank { "-" }}" else getString(R.string.dw_absent),
            "EMDK: " + when {
                !EmdkSupport.usable(this) -> "사용 안 함"
                EmdkScanner.active -> "켜짐"
                else -> "꺼짐 ${EmdkScanner.lastError.orEmpty()}"
            },
            getString(R.string.scan_key_service_label) + ": " +
                if (ScanKeyService.isEnabled(this)) "켜짐" else getString(R.string.scan_key_service_off),
        ).joinToString("\n\n")
        val dlg = MaterialAlertDialogBuilder(this).setTitle(R.string.dm_scanner).setMessage(msg)
            .setPositiveButton(R.string.ok, null)
            .setNeutralButton(R.string.scan_key_service_label) { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
        // Reconfiguring is offered only when DataWedge is present.
        if (dw) dlg.setNegativeButton(R.string.dw_reconfigure) { _, _ ->
            DataWedge.configure(this); toast(this, R.string.scanner_reset_done)
        }
        dlg.show()
    }

    /** 기기의 다른 앱 — 이 앱이 홈 화면(HomeAlias)일 때 다른 앱으로 가는 길. */
    private fun otherApps() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists launcher activities of every package except this one, sorted by their visible
        // label.
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != packageName }
            .sortedBy { it.loadLabel(packageManager).toString() }
        if (apps.isEmpty()) { toast("다른 앱이 없습니다"); return }
        MaterialAlertDialogBuilder(this).setTitle(R.string.dm_apps)
            .setItems(apps.map { it.loadLabel(packageManager) }.toTypedArray()) { _, i ->
                val a = apps[i].activityInfo
                // Intent(launcher) copies the MAIN action and LAUNCHER category; setClassName aims
                // it at the chosen activity, and NEW_TASK starts it in its own task.
                startActivity(Intent(launcher).setClassName(a.packageName, a.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private companion object {
        /**
         * Static help text shown as-is by the drawer's help item.
         */
        const val HELP = "• 매입·반품·매출: 거래처를 고르고 바코드를 찍어 수량을 넣은 뒤 [전송]\n" +
            "• 가격확인: 바코드를 찍으면 판매가·재고를 보여 줍니다\n" +
            "• 전송대기: 아직 보내지 않은 전표를 한꺼번에 보냅니다\n" +
            "• 설정: 바로장부 PC 주소와 연결 코드로 기기를 연결합니다"
    }
}
