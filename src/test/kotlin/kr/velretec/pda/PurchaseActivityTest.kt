/*
 * Drives PurchaseActivity end to end against a paired ledger. open answers the partner pick that
 * the screen starts first. scan feeds onBarcode and waits for pending. click, fields and tapLine
 * press dialog buttons, fill dialog fields and tap list rows. The tests cover single, box and
 * unknown codes with editing and deleting lines, and sending a session, then going home. They also
 * cover sale mode with store prices and the return toggle, and a code linked on the price-check
 * screen. The last test covers name search and moving lines to another partner. Added lines live
 * in LocalDb's open session for the mode and partner, which the asserts read back.
 */
package kr.velretec.pda

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.ui.MainActivity
import kr.velretec.pda.ui.PriceCheckActivity
import kr.velretec.pda.ui.PurchaseActivity
import kr.velretec.pda.ui.SupplierPickActivity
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
class PurchaseActivityTest {
    @Before fun setUp() { freshDb(); pairWithLedger() }

    /** 화면을 열면 거래처(매장) 고르기가 먼저 뜨고, 고른 결과가 돌아온다. */
    private fun open(mode: String, code: Int, name: String): PurchaseActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PurchaseActivity::class.java).putExtra("mode", mode)
        val a = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(SupplierPickActivity::class.java.name, pick.intent.component!!.className)
        assertEquals(mode, pick.intent.getStringExtra("mode"))
        // Returns RESULT_OK with code and name extras, as the pick screen's result.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("code", code).putExtra("name", name))
        idleUntil { a.b.tvSupplier.text == name && a.partnerPrices.isNotEmpty() }   // 거래처 단가까지
        return a
    }

    private fun scan(a: PurchaseActivity, code: String) {
        a.onBarcode(code, "test")
        // The lookup finishes asynchronously; pending holds the resolved goods card once it is
        // ready.
        idleUntil { a.pending != null }
    }

    /**
     * idle after the click lets posted work run and any follow-up dialog appear.
     */
    private fun click(which: Int) { dialog().getButton(which).performClick(); idle() }
    /**
     * Collects every EditText under the dialog window depth-first, so index 0 is the first field
     * in view order.
     */
    private fun Dialog.fields(): List<EditText> {
        fun walk(v: View): List<EditText> = if (v is EditText) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList()
        return walk(window!!.decorView)
    }
    /**
     * Creates and binds a holder for the position by hand, then clicks it, so the row's click
     * listener runs without a laid-out list.
     */
    private fun tapLine(a: PurchaseActivity, pos: Int) {
        val ad = a.b.rvLines.adapter!!
        val vh = ad.createViewHolder(a.b.rvLines, 0)
        ad.bindViewHolder(vh, pos)
        vh.itemView.performClick(); idle()
    }

    @Test
    fun entersSinglePackAndUnknownCodesThenEditsAndDeletesLines() {
        val a = open("P", 1, "한빛식품")
        scan(a, "8809001001014")
        assertTrue(a.b.tvGoodsName.text.startsWith("라면 매운맛"))
        assertEquals("700", a.b.etBuy.text.toString())          // 거래처 단가가 상품 매입가보다 우선
        a.b.etQty.setText("3"); a.b.etBuy.setText("650")
        a.b.btnAdd.performClick()
        scan(a, "8809001001137")                                 // 생수 박스 24입
        assertEquals(a.getString(R.string.pack_qty_label, "박스", 24), a.b.tvQtyLabel.text.toString())
        assertEquals("6480", a.b.etBuy.text.toString())          // 270 × 24
        a.b.btnQtyPlus.performClick()
        a.b.btnAdd.performClick()
        scan(a, "8809001999991")                                 // 미등록
        assertEquals(a.getString(R.string.goods_not_found), a.b.tvGoodsName.text.toString())
        // A quantity of 0 is refused with the qty_invalid toast and adds no line.
        a.b.etQty.setText("0"); a.b.btnAdd.performClick()
        assertEquals(a.getString(R.string.qty_invalid), ShadowToast.getTextOfLatestToast())
        a.b.etQty.setText("1"); a.b.btnAdd.performClick()

        val sid = LocalDb.i.findOpenSession("P", 1)!!.id
        // Lines come back newest first, the reverse of entry order: unknown, box, ramen.
        val (unknown, box, ramen) = LocalDb.i.listLines(sid)
        assertFalse(unknown.isMaster); assertEquals(0, unknown.goodsCode)
        // The box line keeps qty in boxes (2) with unit 24 and the per-box price 6,480.
        assertEquals(24, box.unitQty); assertEquals(2, box.qty); assertEquals(6480.0, box.buyPrice, 0.0)
        assertEquals(3, ramen.qty); assertEquals(650.0, ramen.buyPrice, 0.0)
        // Summary: 3 lines, quantities 3 + 2 + 1 = 6, amount 3 × 650 + 2 × 6,480 = 1,950 + 12,960
        // = 14,910, with the unknown line adding nothing.
        assertEquals(a.getString(R.string.summary_fmt, 3, 6, "14,910원"), a.b.tvSummary.text.toString())

        tapLine(a, 2)                                            // 라면 줄 고치기
        dialog().fields()[0].setText("5")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(5, LocalDb.i.listLines(sid)[2].qty)
        tapLine(a, 0)                                            // 미등록 줄 지우기
        // The neutral button starts the delete, and the positive button of the next dialog
        // confirms it.
        click(DialogInterface.BUTTON_NEUTRAL)
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, LocalDb.i.listLines(sid).size)
        assertEquals(2, a.b.rvLines.adapter!!.itemCount)
    }

    @Test
    fun sendsTheSessionAfterAskingAndGoesHome() {
        val a = open("P", 2, "대성유통")
        scan(a, "8809001001045")                                 // 흰우유의 두 번째 바코드
        a.b.btnAdd.performClick()
        scan(a, "8809001999991")
        a.b.btnAdd.performClick()
        val before = Ledger.server.batches.size
        a.b.btnSend.performClick()
        click(DialogInterface.BUTTON_POSITIVE)
        // Waits for the new batch, a showing result dialog with its OK button, and a message that
        // starts with the two-line send text.
        idleUntil { Ledger.server.batches.size > before && dialog().isShowing && dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
            && dialog().findViewById<TextView>(android.R.id.message)!!.text.startsWith(a.getString(R.string.send_one_done, 2)) }
        val sent = Ledger.server.batches.last()
        assertEquals("P", sent.getString("mode")); assertEquals(2, sent.getInt("supplierId"))
        val lines = sent.getJSONArray("lines")
        // Batch lines follow entry order: milk at index 0 under goodsId 1003, the unknown code at
        // index 1.
        assertEquals("8809001999991", lines.getJSONObject(1).getString("barcode"))
        assertEquals("", lines.getJSONObject(1).getString("name"))      // 미등록 줄은 이름 없이
        assertEquals(1003, lines.getJSONObject(0).getInt("goodsId"))
        assertEquals("SENT", LocalDb.i.listSessions().single().status)
        click(DialogInterface.BUTTON_POSITIVE)
        // The final OK starts MainActivity and finishes this screen.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun saleUsesAStoreAndItsPricesAndTogglesToSaleReturn() {
        val a = open("S", 501, "행복마트 역전점")
        assertEquals("매출", a.b.tvTitle.text.toString())
        scan(a, "8809001001014")
        assertEquals("850", a.b.etBuy.text.toString())           // 매장 판매단가
        a.b.btnAdd.performClick()
        a.b.btnReturnToggle.performClick()
        assertEquals("매출 반품", a.b.tvTitle.text.toString())
        // A sale return is a separate session, so the list is empty while the sale session still
        // holds its one line.
        assertEquals(0, a.b.rvLines.adapter!!.itemCount)         // 반품은 다른 전표
        assertEquals(1, LocalDb.i.findOpenSession("S", 501)!!.lineCount)
    }

    @Test
    fun codeLinkedFromPriceCheckResolvesToThoseGoodsNextTime() {
        // First links the unknown code on the price-check screen to the single goods found for the
        // name query.
        val p = Robolectric.buildActivity(PriceCheckActivity::class.java).setup().get()
        p.onBarcode("8809001999991", "test")
        idleUntil { p.findViewById<TextView>(R.id.tvName)!!.text == p.getString(R.string.price_not_found) }
        p.findViewById<View>(R.id.cardResult)!!.performClick(); idle()
        dialog().fields()[0].setText("두부")
        click(DialogInterface.BUTTON_POSITIVE)
        idleUntil { dialog().listView?.adapter?.count == 1 }
        dialog().listView.performItemClick(null, 0, 0); idle()
        assertTrue(p.findViewById<TextView>(R.id.tvName)!!.text.startsWith("두부"))

        val a = open("P", 2, "대성유통")
        scan(a, "8809001999991")
        assertTrue(a.b.tvGoodsName.text.startsWith("두부"))
        // The purchase screen now resolves the same code to the linked goods' code 1007.
        assertEquals(1007, a.pending!!.goodsCode)
    }

    @Test
    fun nameSearchFillsTheCardAndChangingPartnerMovesTheLines() {
        val a = open("P", 1, "한빛식품")
        a.b.btnNameSearch.performClick()
        dialog().fields()[0].setText("참치")
        click(DialogInterface.BUTTON_POSITIVE)
        idleUntil { dialog().listView?.adapter?.count == 1 }
        dialog().listView.performItemClick(null, 0, 0); idle()
        assertEquals(1010, a.pending!!.goodsCode)
        a.b.btnAdd.performClick()
        // Changing partner starts the pick again; the confirm's positive button moves the open
        // line to partner 2's session and removes partner 1's.
        a.b.btnSupplier.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("code", 2).putExtra("name", "대성유통"))
        click(DialogInterface.BUTTON_POSITIVE)                    // 담긴 줄도 옮긴다
        assertEquals("대성유통", a.b.tvSupplier.text.toString())
        assertEquals(null, LocalDb.i.findOpenSession("P", 1))
        assertEquals(1010, LocalDb.i.listLines(LocalDb.i.findOpenSession("P", 2)!!.id).single().goodsCode)
    }
}
