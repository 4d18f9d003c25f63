/*
 * Checks SettingsActivity in three tests. Pairing refuses an empty host and a wrong code. With
 * Ledger.CODE, pairing stores the port, marks Prefs configured and shows the store name, which the
 * connection test then reports. Saving writes the option fields to Prefs, with auto-send minutes
 * capped at 600. Opening with checkUpdate offers a newer version, downloads the APK into the cache
 * and starts an install view through the file provider.
 */
package kr.velretec.pda

import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.velretec.pda.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Before fun setUp() = freshDb()

    /**
     * Waits until the latest dialog is a showing AlertDialog, then returns its message text.
     */
    private fun latestMessage(): String {
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun pairsWithTheRightCodeAndIsRefusedWithAWrongOne() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.b.etHost.setText("")
        a.b.btnPair.performClick()
        // An empty host is refused with the pair_need_host toast.
        assertEquals(a.getString(R.string.pair_need_host), ShadowToast.getTextOfLatestToast())
        a.b.etHost.setText("127.0.0.1")
        a.b.etPort.setText(Ledger.server.port.toString())
        a.b.etPairCode.setText("111111")
        a.b.btnPair.performClick()
        // pair_fail formatted with an empty reason gives its fixed prefix, so the message only has
        // to start with it.
        assertTrue(latestMessage().startsWith(a.getString(R.string.pair_fail, "")))
        assertFalse(Prefs.isConfigured())
        // Dismissing matters: latestMessage waits for a showing dialog, so it then waits for the
        // next pairing result.
        ShadowDialog.getLatestDialog().dismiss()
        a.b.etPairCode.setText(Ledger.CODE)
        a.b.btnPair.performClick()
        assertEquals(a.getString(R.string.pair_ok, "행복마트"), latestMessage())
        assertTrue(Prefs.isConfigured())
        assertEquals(Ledger.server.port, Prefs.port)
        assertEquals(a.getString(R.string.pair_status_ok, "행복마트"), a.b.tvPairStatus.text.toString())
        a.b.btnTest.performClick()
        idleUntil { a.b.tvTestResult.text.contains("매장: 행복마트") }
    }

    @Test
    fun saveWritesOptionsBackAsPrefsBoundsThem() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // 9999 is above the bound; save writes 600 to Prefs and back into the field.
        a.b.etAutoSend.setText("9999")
        a.b.etDefaultQty.setText("6")
        a.b.swAskBuy.isChecked = false
        a.b.btnSave.performClick()
        assertEquals(600, Prefs.autoSendMinutes)
        assertEquals("600", a.b.etAutoSend.text.toString())
        assertEquals(6, Prefs.defaultQty)
        assertFalse(Prefs.askBuyPrice)
    }

    @Test
    fun updateCheckFindsDownloadsAndInstallsTheNewerApk() {
        pairWithLedger()
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java).putExtra("checkUpdate", true)
        val a = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Before any download, the offer dialog names the newer version.
        assertTrue(latestMessage().contains("0.1.8"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var install: Intent? = null
        // Waits until the download finishes and an activity is started for the install.
        idleUntil { install = app.nextStartedActivity; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("kr.velretec.pda.fileprovider", install!!.data!!.authority)
        // The downloaded file must exist under cacheDir/updates and be non-empty.
        assertTrue(a.cacheDir.resolve("updates/update-9.apk").length() > 0)
    }
}
