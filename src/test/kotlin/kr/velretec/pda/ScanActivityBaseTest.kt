/*
 * Feeds each scan input of ScanActivityBase into a PriceCheckActivity and uses the lookup history
 * to check that each code reached onBarcode exactly once. The inputs are key bursts with or
 * without Enter, an IME commit into the barcode field, the camera activity's result, DataWedge
 * broadcasts with a duplicate window, inline camera frames held to a minimum gap, and a KTE
 * broadcast. The scanner reset is checked both before and after DataWedge answers its API query.
 * The controller kept in ctl is paused, stopped and destroyed after every test.
 */
package kr.velretec.pda

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.View
import android.widget.EditText
import com.google.zxing.client.android.Intents
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.scan.*
import kr.velretec.pda.ui.PriceCheckActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.time.Duration

/** Scan inputs of ScanActivityBase, seen on the price-check screen. */
@RunWith(RobolectricTestRunner::class)
class ScanActivityBaseTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var ctl: ActivityController<PriceCheckActivity>? = null
    /**
     * Codes expected so far, oldest first; looked compares the whole history against it each time.
     */
    private val seen = mutableListOf<String>()

    /**
     * DataWedge.apiAlive starts false, so the reset test sees the API as not yet answered.
     */
    @Before fun setUp() { freshDb(); pairWithLedger(); DataWedge.apiAlive = false }
    @After fun tearDown() { ctl?.pause()?.stop()?.destroy() }

    /**
     * Registers a package under that name so the screen and DeviceProfile see it as installed.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
    private fun open() = Robolectric.buildActivity(PriceCheckActivity::class.java).also { ctl = it }.setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /** code reached onBarcode once more, no other did: every lookup of a known code adds one history row. */
    private fun looked(code: String) {
        seen += code
        idleUntil { LocalDb.i.listHistory().size >= seen.size }
        // The sleep and extra idle give a late duplicate time to arrive, which would make the
        // equality below fail.
        Thread.sleep(300); idle()
        // History lists newest first, so it is reversed before comparing with seen.
        assertEquals(seen, LocalDb.i.listHistory().map { it.barcode }.reversed())
    }

    private fun burst(a: Activity, code: String, enter: Boolean) {
        // Key times start at the current uptime and step 8 ms per digit, so the whole code arrives
        // as one fast burst.
        var t = SystemClock.uptimeMillis()
        fun key(action: Int, kc: Int) = a.dispatchKeyEvent(KeyEvent(t, t, action, kc, 0))
        // Maps each digit onto KEYCODE_0 to KEYCODE_9, so code must contain digits only.
        for (c in code) { key(ACTION_DOWN, KEYCODE_0 + (c - '0')); key(ACTION_UP, KEYCODE_0 + (c - '0')); t += 8 }
        // Both Enter events must be consumed by the activity.
        if (enter) { assertTrue(key(ACTION_DOWN, KEYCODE_ENTER)); assertTrue(key(ACTION_UP, KEYCODE_ENTER)) }
    }

    @Test
    fun wedgeImeAndCameraScansEachReachOnBarcodeOnce() {
        val a = open()
        burst(a, "8809001001014", enter = true)
        looked("8809001001014")
        burst(a, "8809001001021", enter = false)                  // no Enter: the burst timer ends it
        // Advancing the main looper 200 ms lets the burst timer fire and close the code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        looked("8809001001021")
        val et = a.findViewById<EditText>(R.id.etBarcode)!!
        et.text.insert(0, "8809001001038")                          // IME commits a whole code
        looked("8809001001038")
        // After the commit is handled, the field is cleared.
        assertEquals("", et.text.toString())
        a.click(R.id.btnBigScan)
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(CameraScanActivity::class.java.name, req.component!!.className)
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "8809001001052"))
        looked("8809001001052")
        a.click(R.id.btnReset)
        assertEquals(a.getString(R.string.scanner_reset_done), getTextOfLatestToast())
    }

    @Test
    fun dataWedgeScansSameCodeWithin400msOnceAndResetWaitsForItsApi() {
        install("com.symbol.datawedge")
        val a = open()
        fun scan() { app.sendBroadcast(Intent(DataWedge.ACTION_SCAN).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.symbol.datawedge.data_string", "8809001001014")); idle() }
        // Two identical broadcasts in a row produce one lookup.
        scan(); scan()
        looked("8809001001014")
        // After 450 ms, past the 400 ms window, the same code is looked up again.
        Thread.sleep(450); scan()
        looked("8809001001014")
        a.click(R.id.btnReset)                                      // DataWedge has not answered yet
        assertEquals(a.getString(R.string.scanner_reconnecting), getTextOfLatestToast())
        // A reset before the API answers shows the reconnecting toast and starts a HOME intent.
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The GET_VERSION_INFO result lets the next reset complete with the done toast.
        app.sendBroadcast(Intent(DataWedge.RESULT_ACTION).addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("COMMAND", "com.symbol.datawedge.api.GET_VERSION_INFO")); idle()
        a.click(R.id.btnReset)
        assertEquals(a.getString(R.string.scanner_reset_done), getTextOfLatestToast())
    }

    @Test
    fun inlineCameraDeliversACodeHeldInViewOnceTheGapAfterAnotherHasPassed() {
        val a = open()
        val view = a.findViewById<com.journeyapps.barcodescanner.DecoratedBarcodeView>(R.id.camView)!!.barcodeView
        // Reads BarcodeView's private callback by reflection to hand it decode results as if from
        // camera frames.
        val cb = com.journeyapps.barcodescanner.BarcodeView::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(view) as com.journeyapps.barcodescanner.BarcodeCallback
        fun frame(code: String, afterMs: Long) {
            // Advances the main looper clock before delivering the result, setting the time
            // between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs))
            cb.barcodeResult(com.journeyapps.barcodescanner.BarcodeResult(
                com.google.zxing.Result(code, null, null, com.google.zxing.BarcodeFormat.EAN_13), null))
        }
        frame("8809001001014", 1000)                                // the clock starts near 0 here
        looked("8809001001014")
        frame("8809001001021", 500)                                 // under the 700 ms gap: held back
        frame("8809001001021", 300)                                 // same code still in view
        // 500 + 300 = 800 ms since the first code, past the 700 ms gap, so this frame delivers the
        // held code once.
        looked("8809001001021")
    }

    @Test
    fun kteBroadcastScans() {
        install("com.mipha.ScanDemo")
        // DeviceProfile is initialised after the install, so it sees the KTE package.
        DeviceProfile.init(app)
        open()
        app.sendBroadcast(Intent("com.kte.scan.result").putExtra("code", "8809001001069")); idle()
        looked("8809001001069")
    }
}
