package kr.velretec.pda

import kr.velretec.pda.db.AutoSender
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.Line
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The loop App.onCreate starts polls in real time (after 30 s, then every 60 s): slow by nature. */
@RunWith(RobolectricTestRunner::class)
class AutoSenderTest {
    @Before fun setUp() { freshDb(); pairWithLedger() }

    private fun idleFor(sid: Long, minutes: Int) = LocalDb.i.writableDatabase.execSQL(
        "UPDATE session SET modified_at=? WHERE id=?", arrayOf(System.currentTimeMillis() - minutes * 60_000L, sid))

    private fun session(minutes: Int) = LocalDb.i.createSession("P", 1, "한빛식품").also {
        LocalDb.i.addLine(Line(0, it, "8809001001014", 1001, "라면", "", 2, 720.0, 1000, "", 1, 1, true, 0L))
        idleFor(it, minutes)
    }

    private fun status(sid: Long) = LocalDb.i.getSession(sid)!!.status

    @Test
    fun sendsSessionsIdleLongerThanTheSettingAndNoneWhenItIs0() {
        val idle = session(30)
        val busy = session(5)
        val n = Ledger.server.batches.size
        Prefs.autoSendMinutes = 20
        idleUntil(100_000) { status(idle) == "SENT" }
        assertEquals("자동 전송 1건", AutoSender.lastResult)
        assertEquals(listOf("OPEN", n + 1), listOf(status(busy), Ledger.server.batches.size))
        Prefs.autoSendMinutes = 0
        idleFor(busy, 60)
        Thread.sleep(62_000)                                        // one more poll
        assertEquals("OPEN", status(busy))
    }
}
