package kr.velretec.pda

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.velretec.pda.db.MasterSync
import android.view.View
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.Line
import kr.velretec.pda.ui.MainActivity
import kr.velretec.pda.ui.PurchaseActivity
import kr.velretec.pda.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun setUp() = freshDb()

    /** 런처가 하듯 매니페스트의 LAUNCHER 인텐트로 연다. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get() as MainActivity
    }

    @Test
    fun startsFromTheLauncherUnpairedAndOpensAPurchase() {
        val a = launch()
        assertEquals(a.getString(R.string.status_not_configured), a.b.tvStatus.text.toString())
        assertEquals(View.GONE, a.b.btnLabel.visibility)          // Features.LABEL 꺼짐
        assertEquals(View.GONE, a.b.dmStock.visibility)           // Features.STOCK_COUNT 꺼짐
        a.b.btnPurchase.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, next.component!!.className)
        assertEquals("P", next.getStringExtra("mode"))
        a.b.dmVersion.performClick()
        val upd = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, upd.component!!.className)
        assertTrue(upd.getBooleanExtra("checkUpdate", false))
    }

    @Test
    fun pairedHomeShowsStorePendingCountAndLockedState() {
        pairWithLedger()
        val sid = LocalDb.i.createSession("P", 2, "거래처")
        LocalDb.i.addLine(Line(0, sid, "8809001001014", 1001, "라면", "", 1, 700.0, 1000, "", 1, 1, true, 0L))
        val a = launch()
        idleUntil { a.b.tvStatus.text.contains("행복마트") }
        assertEquals("행복마트", a.b.tvTitle.text.toString())
        assertEquals(a.getString(R.string.home_pending, 1), a.b.btnPending.text.toString())
        Prefs.authLocked = true
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let {
            assertEquals(it.getString(R.string.auth_locked), it.b.tvStatus.text.toString())
        }
    }

    @Test
    fun drawerDownloadsMasterCleansUpAndListsSentHistory() {
        pairWithLedger()
        val a = launch()
        idleUntil { !MasterSync.running && LocalDb.i.masterCount() > 0 }   // 열 때 받고
        val at = LocalDb.i.masterAt()
        a.b.dmMaster.performClick()                                         // 서랍에서 다시 받는다
        idleUntil { !MasterSync.running && LocalDb.i.masterAt() > at }
        val sid = LocalDb.i.createSession("R", 1, "한빛식품")
        LocalDb.i.addLine(Line(0, sid, "8809001001014", 1001, "라면", "", 1, 700.0, 1000, "", 1, 1, true, 0L))
        LocalDb.i.markSent(sid, 0, 0, LocalDb.i.listLines(sid).map { it.id }, 42)
        a.b.dmHistory.performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertTrue((list.adapter.getItem(0) as CharSequence).startsWith("반품 · 한빛식품"))
        list.performItemClick(null, 0, 0); idle()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains("수신함 번호 42"))
        a.b.dmCleanup.performClick()
        val clean = ShadowDialog.getLatestDialog() as AlertDialog
        clean.listView.performItemClick(null, 0, 0)                          // 전송한 전표
        clean.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(LocalDb.i.listSessions().isEmpty())
        assertTrue(LocalDb.i.masterCount() > 0)                             // 고르지 않은 것은 그대로
    }
}
