/*
 * Drives PendingActivity over sessions built directly in LocalDb. The first test pairs first and
 * sends every open session that has lines. It checks the button count, the confirm totals, the
 * statuses and the batches the ledger received, and that the final OK goes home. The second test
 * runs without pairing, so the button reports that the PC is unreachable. In that test a row tap
 * reopens the session in PurchaseActivity and a long press deletes it.
 */
package kr.velretec.pda

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.Line
import kr.velretec.pda.ui.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Pending sends: list, send all, reopen, delete. */
@RunWith(RobolectricTestRunner::class)
class PendingActivityTest {
    @Before fun setUp() = freshDb()

    /**
     * Creates a session for the mode and partner and adds one line per qty value, each at buy
     * price 720. A session's total is therefore 720 × the sum of its quantities.
     */
    private fun session(mode: String, sup: Int, vararg qty: Int) = LocalDb.i.createSession(mode, sup, "곳$sup").also { id ->
        qty.forEach { LocalDb.i.addLine(Line(0, id, "8809001001014", 1001, "라면", "", it, 720.0, 1000, "", 1, 1, true, 0)) }
    }

    @Test
    fun sendsAllOpenSessions() {
        pairWithLedger()
        val ids = listOf(session("P", 1, 2, 3), session("S", 501, 1))
        // An empty session and one already marked sent; the button and the dialog count only the
        // two sessions in ids.
        session("P", 2)  // 빈 전표
        session("P", 3, 4).let { LocalDb.i.markSent(it, 0, 0, LocalDb.i.listLines(it).map { l -> l.id }) }
        val before = Ledger.server.batches.size
        val a = start<PendingActivity>()
        idleUntil { a.text(R.id.btnSendAll) == "전체 전송 (2건)" }
        a.click(R.id.btnSendAll)
        // Worked total: three lines with quantities 2, 3 and 1 at 720 give 6 × 720 = 4,320.
        assertEquals("전표 2건 (3품목, 4,320원)을 모두 전송할까요?", dialog().msg())
        dialog().ok()
        idleUntil { dialog().msg() == "전표 2건, 3품목을 전송했습니다." }
        assertEquals(listOf("SENT", "SENT"), ids.map { LocalDb.i.getSession(it)!!.status })
        // Only batches after the earlier count are read: the S session's single line arrives
        // before the P session's two lines.
        assertEquals(listOf("S" to 1, "P" to 2), Ledger.server.batches.drop(before).map { it.getString("mode") to it.getJSONArray("lines").length() })
        dialog().ok()
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineRowTapReopensLongPressDeletes() {
        val id = session("SR", 1, 1)
        val a = start<PendingActivity>()
        // Without pairWithLedger the send-all button ends up showing the unreachable text instead
        // of a count.
        idleUntil { a.text(R.id.btnSendAll) == "PC에 연결할 수 없습니다" }
        a.row(R.id.rvSessions, 0).performClick()
        val i = shadowOf(a).nextStartedActivity
        // The reopen intent carries the session's mode and id, so the purchase screen continues
        // that same session.
        assertEquals(listOf(PurchaseActivity::class.java.name, "SR", id), listOf(i.component!!.className, i.getStringExtra("mode"), i.getLongExtra("sessionId", 0)))
        a.row(R.id.rvSessions, 0).performLongClick()
        dialog().ok()
        assertNull(LocalDb.i.getSession(id))
        // With its only session deleted, the send-all button is hidden.
        assertEquals(View.GONE, a.v<View>(R.id.btnSendAll).visibility)
    }
}
