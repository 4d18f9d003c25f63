package kr.velretec.pda

import android.widget.TextView
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.ui.LabelActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

/** Label list (feature off, screen declared): scans and refused send. */
@RunWith(RobolectricTestRunner::class)
class LabelActivityTest {
    @Before fun setUp() { freshDb(); pairWithLedger() }

    private val a by lazy { start<LabelActivity>() }
    private fun scan(code: String, shows: String) { a.type(R.id.etBarcode, code); idleUntil { a.text(R.id.tvLastName) == shows } }
    private fun names() = (0 until a.count(R.id.rvItems)).map { a.row(R.id.rvItems, it).findViewById<TextView>(R.id.tvHName)!!.text.toString() }

    @Test
    fun scansDeleteAndRefusedSend() {
        scan("8809001001014", "라면 매운맛")
        scan("8809001999991", "미등록")
        scan("8809001001014", "라면 매운맛")
        assertEquals(listOf("3. 라면 매운맛", "2. 미등록", "1. 라면 매운맛"), names())
        assertEquals("3건", a.text(R.id.tvCount))
        a.row(R.id.rvItems, 1).performClick()
        dialog().ok()
        assertEquals(listOf("2. 라면 매운맛", "1. 라면 매운맛"), names())
        a.click(R.id.btnSend)
        assertEquals("라벨 2건을 POS로 보낼까요?", dialog().msg())
        dialog().ok()
        idleUntil { dialog().msg() == "전송 실패: 바로장부 PDA 에서는 아직 지원하지 않는 기능입니다" }
        assertEquals(2, LocalDb.i.listLabels().size)
    }

    @Test
    fun keepsMainBarcodeButPack() {
        scan("8809001001045", "흰우유")
        scan("8809001001137", "생수")
        assertEquals(listOf("8809001001137", "8809001001038"), LocalDb.i.listLabels().map { it.barcode })
    }
}
