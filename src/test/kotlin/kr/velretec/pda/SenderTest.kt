/*
 * Checks Sender.send against the paired ledger, whose received batches are read as inbox. One test
 * saves a send attempt the way Sender does and then retries. The retry posts the saved key and
 * body, so a batch that already arrived is not booked twice, and later edits are ignored. In that
 * test, a line added after the snapshot moves to a new open session. The other test covers three
 * cases: an empty session is deleted, a sent one is counted as already sent, and an unreachable
 * port leaves a session open with one remaining.
 */
package kr.velretec.pda

import kotlinx.coroutines.runBlocking
import kr.velretec.pda.db.*
import kr.velretec.pda.model.Line
import kr.velretec.pda.util.dayIso
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SenderTest {
    private val db get() = LocalDb.i
    private val inbox get() = Ledger.server.batches

    @Before fun setUp() { freshDb(); pairWithLedger() }

    private fun line(sid: Long, code: String) = db.addLine(Line(0, sid, code, 1001, "라면", "", 1, 720.0, 1000, "", 1, 1, true, 0L))
    private fun session(code: String) = db.createSession("P", 1, "한빛식품").also { line(it, code) }
    private fun send(vararg ids: Long) = runBlocking { Sender.send(ids.toList()) }

    /** Saves key and body as Sender does before it posts; returns the body. */
    private fun attempt(sid: Long): String {
        val s = db.getSession(sid)!!
        val lines = db.listLines(sid)
        val key = BaroJson.batchKey(Prefs.deviceId, sid, db.nextAttemptNo(sid))
        return BaroJson.batchBody(key, s, lines, dayIso(s.createdAt), Prefs.deviceName)
            .also { db.saveSendAttempt(sid, key, lines.map { l -> l.id }, it) }
    }

    @Test
    fun retryAfterAnInterruptedSendReusesTheSavedKeyAndBody() {
        val got = session("8809001001014")                        // arrived, reply lost
        // Posting the body directly places the batch in the inbox without marking the session, as
        // when a reply is lost.
        runBlocking { BaroApi.sendBatchBody(attempt(got)) }
        line(got, "8809001001021")                                  // added after the snapshot
        val n = inbox.size
        val o = send(got)
        // The inbox is unchanged at n, one session and one line count as sent, and nothing failed.
        assertEquals(listOf(n, 1, 1, null), listOf(inbox.size, o.sent, o.lines, o.failed))   // not booked twice
        assertEquals("SENT", db.getSession(got)!!.status)
        val rest = db.listSessions().single { it.status == "OPEN" }
        // The line added after the snapshot is left behind in a new OPEN session.
        assertEquals(listOf("8809001001021"), db.listLines(rest.id).map { it.barcode })

        val lost = session("8809001001038")                        // never arrived
        val body = attempt(lost)
        db.updateLine(db.listLines(lost).single().id, 5, 720.0, 1000)   // edited after the snapshot
        send(lost)
        // The saved body, not the edited quantity 5, is what arrives; both sides go through
        // JSONObject before comparing.
        assertEquals(JSONObject(body).toString(), inbox.last().toString())  // saved key and body: qty 1
        assertEquals(n + 1, inbox.size)
    }

    @Test
    fun emptySessionIsDeletedSentOneCountsAsAlreadyAndOfflineSendsNothing() {
        val empty = db.createSession("P", 2, "대성유통")
        val done = session("8809001001014").also { db.markSent(it, 0, 0, db.listLines(it).map { l -> l.id }) }
        val open = session("8809001001069")
        val o = send(empty, done, open)
        // The empty session is deleted, the marked one counts as already sent, and the open one is
        // sent.
        assertEquals(listOf(1, 1, null), listOf(o.sent, o.already, o.failed))
        assertNull(db.getSession(empty))
        assertEquals(inbox.size, db.getSession(open)!!.seqFrom)    // inbox id kept
        Prefs.port = ServerSocket(0).use { it.localPort }          // ledger PC unreachable
        val later = session("8809001001076")
        // An unreachable PC leaves one session remaining and its status OPEN.
        assertEquals(1, send(later).remaining)
        assertEquals("OPEN", db.getSession(later)!!.status)
    }
}
