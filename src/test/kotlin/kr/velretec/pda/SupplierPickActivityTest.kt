package kr.velretec.pda

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.widget.EditText
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.model.Supplier
import kr.velretec.pda.ui.SupplierPickActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast as toast

/** Supplier/store pick: cache then server, search, scan. */
@RunWith(RobolectricTestRunner::class)
class SupplierPickActivityTest {
    @Before fun setUp() = freshDb()

    private fun open(rows: Int, mode: String = "P") = start<SupplierPickActivity>(Intent(RuntimeEnvironment.getApplication(),
        SupplierPickActivity::class.java).putExtra("mode", mode)).also { a -> idleUntil { a.count(R.id.rvSuppliers) == rows } }
    private fun SupplierPickActivity.search(q: String) = v<EditText>(R.id.etSearch).setText(q).let { count(R.id.rvSuppliers) }
    private fun SupplierPickActivity.picked(): Pair<Int, String?> {
        idleUntil { isFinishing }
        assertEquals(RESULT_OK, shadowOf(this).resultCode)
        return shadowOf(this).resultIntent.run { getIntExtra("code", 0) to getStringExtra("name") }
    }

    @Test
    fun listsCacheThenServerAndFilters() {
        LocalDb.i.putSuppliers(listOf(Supplier(9, "옛거래처", "단골"), Supplier(12, "새상회")))
        val cached = open(2)
        assertEquals(listOf(1, 1, 1, 0), listOf("상회", "단골", "1", "2").map { cached.search(it) })   // 코드는 앞자리
        pairWithLedger()
        assertEquals(2, open(5).search("1"))   // +서버: 1, 12
    }

    @Test
    fun scanPicksByCodeOrGoods() {
        pairWithLedger()
        val a = open(3)
        a.onBarcode("2", "scanner")
        assertEquals(2 to "대성유통", a.picked())
        assertEquals(2 to 2, Prefs.lastSupplierCode to LocalDb.i.listSuppliers().first().code)
        val b = open(3)
        b.onBarcode("8809001999991", "scanner")
        idleUntil { toast()?.startsWith("거래처를 찾지 못했습니다") == true }
        b.onBarcode("8809001001083", "scanner")
        assertEquals(1 to "한빛식품", b.picked())
    }

    @Test
    fun saleModePicksStores() {
        pairWithLedger()
        val a = open(2, "S")
        assertEquals("매장 선택", a.text(R.id.tvTitle))
        a.onBarcode("8809001001014", "scanner")
        assertEquals("매장 코드를 스캔하거나 찾으세요", toast())
        a.onBarcode("502", "scanner")
        assertEquals(502 to "행복마트 시장점", a.picked())
        assertEquals(0, Prefs.lastSupplierCode)
    }
}
