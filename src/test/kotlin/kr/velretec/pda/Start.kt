/*
 * Starts the app under Robolectric the way a launcher does and prints what the home screen shows.
 * Not part of the test suite (its name matches no test pattern); README runs it on its own:
 *   mvn -q test -Dtest=Start -Dpda.host=127.0.0.1 -Dpda.port=8077 [-Dpda.code=246810]
 * pda.host / pda.port point Settings at the PC ledger (the stand-in in stubs/ledger); with
 * pda.code it first pairs through the Settings screen, as a user types the code there.
 */
package kr.velretec.pda

import android.app.Activity
import android.widget.TextView
import kr.velretec.pda.ui.MainActivity
import kr.velretec.pda.ui.SettingsActivity
import kr.velretec.pda.db.MasterSync
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("pda.host")?.let { Prefs.host = it }
        System.getProperty("pda.port")?.toIntOrNull()?.let { Prefs.port = it }
        System.getProperty("pda.code")?.let { code ->
            val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            s.b.etPairCode.setText(code)
            s.b.btnPair.performClick()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            println("== 설정 · 연결: " + ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text)
            ShadowDialog.getLatestDialog().dismiss()
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val home = Robolectric.buildActivity(cls, launch).setup().get() as MainActivity
        idleUntil(60_000) { !MasterSync.running && home.b.tvStatus.text != home.getString(R.string.status_checking) }
        val b = home.b
        println("== 홈 화면 (${launch.component!!.className})")
        listOf(b.tvTitle, b.tvStatus, b.tvVersion, b.tvScanner, b.tvNotice, b.tvEmp,
            b.btnPurchase, b.btnReturn, b.btnSale, b.btnPrice, b.btnPending, b.btnLabel, b.btnSettings)
            .filter { it.visibility == android.view.View.VISIBLE && it.text.isNotBlank() }
            .forEach { println("  " + it.text.toString().replace("\n", " / ")) }
        println("== 서랍: " + listOf(b.dmOrder, b.dmStock, b.dmMaster, b.dmConn, b.dmCleanup, b.dmHistory,
            b.dmScanner, b.dmApps, b.dmHelp, b.dmSettings, b.dmAbout, b.dmVersion)
            .filter { it.visibility == android.view.View.VISIBLE }.joinToString(" | ") { it.text })
    }
}
