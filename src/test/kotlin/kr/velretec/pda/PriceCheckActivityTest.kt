/*
 * Checks PriceCheckActivity with a paired ledger. A typed known code fills the name, price and
 * detail card and adds a history row. Tapping a history row looks that code up again, and clearing
 * empties the list. An unknown code is linked to goods found by a name query. After the link the
 * code shows those goods, and the card no longer takes clicks.
 */
package kr.velretec.pda

import android.view.*
import android.widget.EditText
import kr.velretec.pda.ui.PriceCheckActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*

/** Price check: card, history, linking an unknown code. */
@RunWith(RobolectricTestRunner::class)
class PriceCheckActivityTest {
    @Before fun setUp() { freshDb(); pairWithLedger() }

    // Lazy, so the screen starts only after setUp has reset the database and paired.
    private val a by lazy { start<PriceCheckActivity>() }
    // Types a code and waits until the history list holds the expected number of rows.
    private fun lookUp(code: String, history: Int) { a.type(R.id.etBarcode, code); idleUntil { a.count(R.id.rvHistory) == history } }
    private fun card(vararg ids: Int) = ids.map(a::text)

    @Test
    fun typedCodeFillsCardAndHistory() {
        lookUp("8809001001014", 1)
        assertEquals(listOf("라면 매운맛", "1,000원", "매입 720원 · 재고 85 · 과세 · 마진 28.0%\n공급사: 한빛식품"), card(R.id.tvName, R.id.tvSalePrice, R.id.tvDetail))
        lookUp("8809001001137", 2)
        assertEquals("생수  [박스 24입]", a.text(R.id.tvName))
        // Row 1 holds the earlier ramen lookup, since newer rows come first; tapping it adds a
        // third row.
        a.row(R.id.rvHistory, 1).performClick()
        idleUntil { a.count(R.id.rvHistory) == 3 }
        assertEquals("라면 매운맛", a.text(R.id.tvName))
        a.click(R.id.btnClearHistory)
        assertEquals(0, a.count(R.id.rvHistory))
    }

    @Test
    fun unknownCodeIsLinkedByName() {
        a.type(R.id.etBarcode, "8809001999991")
        idleUntil { a.text(R.id.tvName) == "등록되지 않은 상품입니다" }
        assertEquals("눌러서 상품과 연결하세요", a.text(R.id.tvDetail))
        a.click(R.id.cardResult)
        (dialog().findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("우유")
        dialog().ok()
        idleUntil { dialog().listView?.adapter?.count == 1 }
        dialog().listView.performItemClick(null, 0, 0)
        lookUp("8809001999991", 2)
        assertEquals(listOf("흰우유", "2,800원"), card(R.id.tvName, R.id.tvSalePrice))
        assertFalse(a.v<View>(R.id.cardResult).hasOnClickListeners())
    }
}
