package kr.velretec.pda

import kotlinx.coroutines.runBlocking
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.BaroJson
import kr.velretec.pda.model.Line
import kr.velretec.pda.model.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BaroApi against the ledger stand-in: pairing, lookup and a batch send. */
@RunWith(RobolectricTestRunner::class)
class LedgerServerApiTest {
    @Before fun setUp() = freshDb()

    @Test
    fun pairsLooksUpAndSendsABatch() = runBlocking {
        pairWithLedger()
        assertTrue(Prefs.isConfigured())
        val g = BaroApi.findGoods("8809001001137")!!
        assertEquals(1002, g.goodsCode)
        assertEquals(24, g.unitQty)                       // 묶음 바코드
        assertNull(BaroApi.findGoods("8809001999991"))   // 미등록
        val s = Session(7, "P", 2, "거래처", System.currentTimeMillis(), "OPEN", null, null, null)
        val line = Line(1, 7, g.barcode, g.goodsCode, g.name, "", 3, 9600.0, 500, "박스", 24, 1, true, 0L)
        val key = BaroJson.batchKey(Prefs.deviceId, 7, 1)
        val r = BaroApi.sendBatch(key, s, listOf(line), "2026-12-16")
        assertTrue(r.inboxId > 0 && !r.duplicate)
        assertTrue(BaroApi.sendBatch(key, s, listOf(line), "2026-12-16").duplicate)   // 같은 키는 한 번만
        assertEquals(3, Ledger.server.batches.last().getJSONArray("lines").getJSONObject(0).getInt("qty"))
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersMessage() {
        val e = runCatching { runBlocking { BaroApi.pair("127.0.0.1", Ledger.server.port, "000000", "test") } }.exceptionOrNull()
        assertTrue(e is BaroApi.AuthException)
        assertTrue(!Prefs.authLocked)
    }
}
