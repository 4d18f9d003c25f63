/*
 * Settings: pairing with the PC ledger (typed code or a pairing QR), the connection test, the
 * input and device options kept in Prefs, the learned QR map, DataWedge state and the app update.
 * Fields show Prefs when the screen opens and btnSave writes them back. A scan on this screen is
 * read as a pairing QR. Opened with checkUpdate it starts the update check at once.
 */
package kr.velretec.pda.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kr.velretec.pda.BuildConfig
import kr.velretec.pda.Prefs
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivitySettingsBinding
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.BaroJson
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.scan.DataWedge
import kr.velretec.pda.scan.ScanActivityBase
import kr.velretec.pda.update.Updater
import kr.velretec.pda.util.Sound
import kr.velretec.pda.util.toast

class SettingsActivity : ScanActivityBase() {

    internal lateinit var b: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.etHost.setText(Prefs.host)
        b.etPort.setText(Prefs.port.toString())
        b.etDeviceName.setText(Prefs.deviceName)
        b.etAutoSend.setText(Prefs.autoSendMinutes.toString())
        b.etDefaultQty.setText(Prefs.defaultQty.toString())
        b.etUpdateUrl.setText(Prefs.updateUrl)
        b.swAskBuy.isChecked = Prefs.askBuyPrice
        b.swAskSale.isChecked = Prefs.askSalePrice
        b.swInstant.isChecked = Prefs.instantAdd
        b.swInlineCamera.isChecked = Prefs.inlineCamera
        b.swEmdk.isChecked = Prefs.useEmdk
        b.swScanOpensApp.isChecked = Prefs.scanOpensApp
        b.swHideNav.isChecked = Prefs.hideNavBar
        b.swMaxBright.isChecked = Prefs.maxBrightness
        b.tvVersion.text = getString(R.string.version_fmt, BuildConfig.VERSION_NAME)

        b.btnSave.setOnClickListener { save() }
        b.btnPair.setOnClickListener { pair() }
        b.btnPairQr.setOnClickListener { triggerScan() }
        b.btnTest.setOnClickListener {
            b.tvTestResult.setText(R.string.status_checking)
            lifecycleScope.launch {
                b.tvTestResult.text = try { BaroApi.testConnection() } catch (e: Exception) { e.message ?: e.toString() }
            }
        }
        b.btnQrClear.setOnClickListener {
            LocalDb.i.clearQrMap(); toast(this, R.string.qr_map_cleared); refresh()
        }
        b.btnDw.setOnClickListener { DataWedge.configure(this); refresh() }
        b.btnUpdate.setOnClickListener { checkUpdate() }

        refresh()
        if (savedInstanceState == null && intent.getBooleanExtra("checkUpdate", false)) checkUpdate()
    }

    private fun refresh() {
        b.tvPairStatus.text = when {
            Prefs.authLocked -> getString(R.string.pair_status_locked)
            Prefs.isConfigured() -> getString(R.string.pair_status_ok, Prefs.martName)
            else -> getString(R.string.pair_status_none)
        }
        b.tvQrMap.text = getString(R.string.qr_map_count, LocalDb.i.qrMapCount())
        b.tvDw.text = if (hasDataWedge)
            getString(R.string.dw_present, DataWedge.version(this)) + "\n" + DataWedge.lastResult
        else getString(R.string.dw_absent)
        b.btnDw.visibility = if (hasDataWedge) View.VISIBLE else View.GONE
    }

    private fun save() {
        Prefs.host = b.etHost.text.toString()
        Prefs.port = b.etPort.text.toString().trim().toIntOrNull() ?: Prefs.DEFAULT_PORT
        Prefs.deviceName = b.etDeviceName.text.toString()
        Prefs.autoSendMinutes = b.etAutoSend.text.toString().trim().toIntOrNull() ?: 0
        Prefs.defaultQty = b.etDefaultQty.text.toString().trim().toIntOrNull() ?: 1
        Prefs.updateUrl = b.etUpdateUrl.text.toString()
        Prefs.askBuyPrice = b.swAskBuy.isChecked
        Prefs.askSalePrice = b.swAskSale.isChecked
        Prefs.instantAdd = b.swInstant.isChecked
        Prefs.inlineCamera = b.swInlineCamera.isChecked
        Prefs.useEmdk = b.swEmdk.isChecked
        Prefs.scanOpensApp = b.swScanOpensApp.isChecked
        Prefs.hideNavBar = b.swHideNav.isChecked
        Prefs.maxBrightness = b.swMaxBright.isChecked
        // Prefs 가 다듬은 값을 다시 보여 준다
        b.etAutoSend.setText(Prefs.autoSendMinutes.toString())
        toast(this, R.string.saved)
    }

    private fun pair() {
        val host = b.etHost.text.toString().trim()
        val port = b.etPort.text.toString().trim().toIntOrNull() ?: Prefs.DEFAULT_PORT
        val code = b.etPairCode.text.toString().trim()
        if (host.isEmpty()) { toast(this, R.string.pair_need_host); return }
        if (code.isEmpty()) { toast(this, R.string.pair_need_code); return }
        val name = b.etDeviceName.text.toString().trim().ifEmpty { Prefs.deviceName }
        b.btnPair.isEnabled = false
        lifecycleScope.launch {
            val msg = try {
                val store = BaroApi.pair(host, port, code, name)
                Prefs.host = host
                Prefs.port = port
                b.etPairCode.setText("")
                Sound.success(this@SettingsActivity)
                getString(R.string.pair_ok, store)
            } catch (e: Exception) {
                Sound.error(this@SettingsActivity)
                getString(R.string.pair_fail, e.message ?: e.toString())
            }
            b.btnPair.isEnabled = true
            refresh()
            MaterialAlertDialogBuilder(this@SettingsActivity).setTitle(R.string.pair_do).setMessage(msg)
                .setPositiveButton(R.string.ok, null).show()
        }
    }

    /** 이 화면의 스캔은 연결 QR(baropda://pair?…)로 읽는다. */
    override fun onBarcode(code: String, source: String) {
        val qr = BaroJson.parsePairQr(code)
        if (qr == null) { Sound.error(this); toast(this, R.string.pair_qr_bad); return }
        b.etHost.setText(qr.host)
        qr.port?.let { b.etPort.setText(it.toString()) }
        b.etPairCode.setText(qr.code)
        pair()
    }

    private fun checkUpdate() {
        val wait = MaterialAlertDialogBuilder(this).setMessage(R.string.update_checking).setCancelable(false).show()
        lifecycleScope.launch {
            val info = try { Updater.check(BaroApi.updateBase()) } catch (e: Exception) {
                wait.dismiss(); failed(e); return@launch
            }
            wait.dismiss()
            if (info == null) {
                MaterialAlertDialogBuilder(this@SettingsActivity).setMessage(R.string.update_none)
                    .setPositiveButton(R.string.ok, null).show()
                return@launch
            }
            MaterialAlertDialogBuilder(this@SettingsActivity).setTitle(R.string.check_update)
                .setMessage(getString(R.string.update_found, info.versionName, info.notes))
                .setPositiveButton(R.string.ok) { _, _ -> download(info) }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun download(info: Updater.Info) {
        val progress: AlertDialog = MaterialAlertDialogBuilder(this)
            .setMessage(getString(R.string.update_downloading, 0)).setCancelable(false).show()
        lifecycleScope.launch {
            try {
                val apk = Updater.download(this@SettingsActivity, info) { pct ->
                    runOnUiThread { progress.setMessage(getString(R.string.update_downloading, pct)) }
                }
                progress.dismiss()
                Updater.install(this@SettingsActivity, apk)
            } catch (e: Exception) {
                progress.dismiss(); failed(e)
            }
        }
    }

    private fun failed(e: Exception) {
        MaterialAlertDialogBuilder(this).setMessage(getString(R.string.update_failed, e.message ?: e.toString()))
            .setPositiveButton(R.string.ok, null).show()
    }
}
