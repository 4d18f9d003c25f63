/*
 * Checks that MasterSync replaces the local goods master with the paired ledger's goods and caches
 * suppliers and stores. It also checks that a start without force skips a recent master and
 * reloads one whose master_at is older than 6 hours. Each test starts from freshDb and
 * pairWithLedger. Each test drives a sync through MasterSync.start and then waits on the running
 * flag.
 */
package kr.velretec.pda

import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.db.MasterSync
import kr.velretec.pda.model.GoodsInfo
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MasterSyncTest {
    private val db get() = LocalDb.i
    /**
     * A goods record whose barcode the ledger's goods do not hold, so finding it after a sync
     * would mean a merge, and its absence means a replacement.
     */
    private val old = GoodsInfo(9, "8809001999991", "8809001999991", "옛 상품", "", 1.0, 1, 0.0, 1, 0, "", 1)

    @Before fun setUp() { freshDb(); pairWithLedger() }

    /**
     * start only launches the work, so idleUntil pumps the looper until running turns false and
     * the asserts see the finished sync.
     */
    private fun sync(force: Boolean) { MasterSync.start(force); idleUntil { !MasterSync.running } }

    @Test
    fun forcedSyncReplacesTheMasterAndCachesSuppliersAndStores() {
        db.putMaster(old)
        sync(force = true)
        assertNull(db.getMaster(old.barcode))                         // replaced, not merged
        assertEquals(1, db.getMaster("8809001001021")!!.unitQty)
        assertEquals(1002 to 24, db.getMaster("8809001001137")!!.let { it.goodsCode to it.unitQty })   // box
        assertEquals(1003, db.getMaster("8809001001045")!!.goodsCode)  // second barcode
        assertNotNull(db.getMaster("#1020"))                          // no barcode
        assertNull(db.getMaster("8809001001120"))                     // inactive
        assertEquals(15, db.masterCount())
        assertEquals(listOf(1, 2, 3), db.listSuppliers().map { it.code }.sorted())
        assertEquals(listOf(501, 502), db.listStores().map { it.code }.sorted())
    }

    @Test
    fun unforcedStartSkipsAFreshMasterAndReloadsOneOlderThan6Hours() {
        sync(force = true)
        db.putMaster(old)
        MasterSync.start()
        assertFalse(MasterSync.running)
        // Moves master_at 7 hours into the past, beyond the 6-hour age, so the next unforced start
        // reloads and drops the old record.
        db.setMeta("master_at", (System.currentTimeMillis() - 7 * 3600_000L).toString())
        assertNotNull(db.getMaster(old.barcode))
        sync(force = false)
        assertNull(db.getMaster(old.barcode))
    }
}
