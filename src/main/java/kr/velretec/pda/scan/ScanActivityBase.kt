/*
 * Collects barcodes from several sources and hands each one to the subclass's onBarcode on the UI
 * thread, after handleScanned cleans it and drops repeats. The sources are a keyboard-wedge
 * detector, DataWedge and KTE broadcasts, an EmdkScanner, an inline camera view, a full-screen
 * camera activity and text typed in by the IME. onResume registers the receivers and resumes the
 * scanners, and onPause undoes both steps. isResumedNow makes sure the inline camera runs only
 * while the activity is resumed. laserAvailable decides whether the scan buttons fire a hardware
 * scan or control the camera, and updateScanButtons relabels the buttons whenever that changes.
 */
package kr.velretec.pda.scan

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kr.velretec.pda.Prefs
import kr.velretec.pda.R

abstract class ScanActivityBase : AppCompatActivity() {

    /**
     * Set in onResume once EmdkSupport.usable returns true and never cleared, so later onPause and
     * resetScanner calls keep going to EmdkScanner.
     */
    private var emdkUsed: Boolean = false
    /**
     * lastCode and lastAt drive the 400 ms repeat filter in handleScanned. lastScanAt drives the
     * 700 ms Enter-swallowing window in justScanned.
     */
    private var lastCode = ""
    private var lastAt = 0L
    @Volatile private var lastScanAt = 0L
    /**
     * WedgeKeyDetector gets three callbacks: one for a finished code, one that types text into the
     * focused EditText, and a predicate that is true only when the focused field's id equals
     * barcodeFieldId.
     */
    private val wedge = WedgeKeyDetector({ handleScanned(it, "keyboard") }, { s ->
        val f = currentFocus as? EditText
        if (f != null) {
            // A missing selection can be negative, so it is clamped to 0. Start and end are sorted
            // because the selection may run backwards: a selection of 5..2 typing "AB" replaces
            // 2..5 and puts the cursor at 4.
            val s0 = f.selectionStart.coerceAtLeast(0)
            val e0 = f.selectionEnd.coerceAtLeast(0)
            val start = minOf(s0, e0)
            f.text.replace(start, maxOf(s0, e0), s)
            f.setSelection((start + s.length).coerceAtMost(f.text.length))
        }
    }) { currentFocus is EditText && (currentFocus as EditText).id == barcodeFieldId }

    private val dwReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the data extra is ignored.
            val s = intent.getStringExtra(DataWedge.EXTRA_DATA) ?: return
            handleScanned(s, "datawedge")
        }
    }

    private val dwResultReceiver = DataWedge.newResultReceiver()

    private val kteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val s = intent.getStringExtra("code") ?: return
            handleScanned(s, "kte")
        }
    }

    /**
     * contents is null when the user cancels, and blank results are dropped.
     */
    private val cameraLauncher = registerForActivityResult(ScanContract()) { r ->
        r.contents?.let { if (it.isNotBlank()) handleScanned(it, "camera") }
    }

    /**
     * Checked only once per activity, on first access.
     */
    protected val hasDataWedge by lazy { DataWedge.isAvailable(this) }

    /**
     * Subclasses override this with the id of their barcode EditText, which the wedge predicate
     * compares against the focused view.
     */
    protected open val barcodeFieldId: Int = 0

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private var inline: InlineCamera? = null
    private var inlineBox: View? = null
    private var inlineOn: Boolean = false

    private var isResumedNow = false

    /**
     * On grant, applyInline runs again and now passes the permission check. On denial, inlineOn is
     * cleared first so applyInline hides and pauses the camera instead of asking again.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) applyInline() else {
            inlineOn = false; applyInline()
            Toast.makeText(this, R.string.cam_permission, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The inline camera counts only when it was attached, no hardware scanner is available and the
     * device has a camera, so it drops out as soon as a laser path comes up.
     */
    protected val inlineCameraApplies: Boolean get() = inline != null && !laserAvailable &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    protected fun attachInlineCamera(box: View, view: DecoratedBarcodeView) {
        inlineBox = box
        inline = InlineCamera(view, getString(R.string.cam_hint)) { handleScanned(it, "camera") }
        inlineOn = Prefs.inlineCamera
    }

    protected fun toggleInlineCamera() { inlineOn = !inlineOn; applyInline() }

    /**
     * The request for permission waits until the camera would actually start. The box's visibility
     * ignores isResumedNow, so while paused the box stays shown but the camera is paused.
     */
    private fun applyInline() {
        val v = inline ?: return
        val want = inlineOn && inlineCameraApplies && isResumedNow
        if (want && !hasCameraPermission()) {
            // onResume clears this flag again when the permission dialog closes.
            openingChild = true
            cameraPermission.launch(Manifest.permission.CAMERA)
            return
        }
        inlineBox?.visibility = if (inlineOn && inlineCameraApplies) View.VISIBLE else View.GONE
        if (want) v.resume() else v.pause()
        updateScanButtons()
    }

    /**
     * While true, the guardScanInto watchers ignore changes, so text set by code is not treated as
     * an IME scan. The finally block resets the flag even if setText throws.
     */
    private var settingQuietly = false

    protected fun setTextQuiet(et: EditText, text: CharSequence) {
        settingQuietly = true
        try { et.setText(text) } finally { settingQuietly = false }
    }

    protected var openingChild = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied at creation. Each onResume then re-applies it according to the charging state.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Prefs.maxBrightness) {
            window.attributes = window.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            }
        }
    }

    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = applyKeepOn(intent)
    }

    // Keeps the screen on only while the device runs on battery.
    private fun applyKeepOn(battery: Intent?) {
        // A missing intent or a plugged value of 0 counts as running on battery.
        val charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        if (charging) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private var enterDownView: View? = null

    override fun onResume() {
        super.onResume()
        openingChild = false
        // ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery intent and
        // the flag is applied at once, before any broadcast arrives.
        applyKeepOn(ContextCompat.registerReceiver(this, powerReceiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED))
        if (EmdkSupport.usable(this)) {
            emdkUsed = true
            // EMDK state changes relabel the buttons, because laserAvailable depends on
            // EmdkScanner.active.
            EmdkScanner.onStateChanged = { updateScanButtons() }
            EmdkScanner.resume(this) { handleScanned(it, "emdk") }
        }
        // Must be set before applyInline, or the camera would stay paused.
        isResumedNow = true
        applyInline()
        updateScanButtons()
        // Exported because the scan results come as broadcasts from outside this app.
        if (DeviceProfile.kteScanner) {
            ContextCompat.registerReceiver(this, kteReceiver, IntentFilter("com.kte.scan.result"),
                ContextCompat.RECEIVER_EXPORTED)
        }
        if (hasDataWedge) {
            val f = IntentFilter(DataWedge.ACTION_SCAN).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            ContextCompat.registerReceiver(this, dwReceiver, f, ContextCompat.RECEIVER_EXPORTED)
            ContextCompat.registerReceiver(this, dwResultReceiver, DataWedge.getResultFilter(),
                ContextCompat.RECEIVER_EXPORTED)
            DataWedge.configure(this)
        }
        // Clears any half-collected wedge input left from before the pause.
        wedge.reset()
    }

    override fun onPause() {
        super.onPause()
        isResumedNow = false
        inline?.pause()
        // Each unregister is wrapped in try because the receiver may not have been registered;
        // failures are ignored.
        try { unregisterReceiver(powerReceiver) } catch (_: Exception) {}
        if (emdkUsed) {
            EmdkScanner.onStateChanged = null
            EmdkScanner.pause()
        }
        if (DeviceProfile.kteScanner) {
            try { unregisterReceiver(kteReceiver) } catch (_: Exception) {}
        }
        if (hasDataWedge) {
            try { unregisterReceiver(dwReceiver) } catch (_: Exception) {}
            try { unregisterReceiver(dwResultReceiver) } catch (_: Exception) {}
        }
    }

    protected fun justScanned() = System.currentTimeMillis() - lastScanAt < 700

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // DeviceProfile may consume keys outright. Keys from the physical keypad skip the wedge
        // detector.
        if (DeviceProfile.blocksKey(event)) return true
        if (!DeviceProfile.isPhysicalKeypad(event) && wedge.onKeyEvent(event)) return true
        // Swallow the Enter that scanners append right after a scan.
        if ((event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            && justScanned()) return true
        // Remembers the focused view on the first Enter down. If focus has moved by the time of
        // the up, for example because the down moved it to the next field, the up is consumed so
        // the new view does not act on it too.
        if (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                enterDownView = currentFocus
            } else if (event.action == KeyEvent.ACTION_UP) {
                val onDown = enterDownView
                enterDownView = null
                if (onDown != null && currentFocus != onDown) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    protected fun triggerScan() {
        // Order of preference: EMDK soft scan (only if it reports success), a simulated KTE key, a
        // DataWedge soft scan, the inline camera, then the full-screen camera.
        if (emdkUsed && EmdkScanner.active && EmdkScanner.softScan()) return
        if (DeviceProfile.kteScanner) {
            sendBroadcast(Intent("android.intent.action.SCAN_KEY.down"))
            // Releases the simulated scan key 1500 ms after pressing it.
            window.decorView.postDelayed(
                { sendBroadcast(Intent("android.intent.action.SCAN_KEY.up")) }, 1500L)
            return
        }
        if (hasDataWedge && DataWedge.apiAlive) {
            DataWedge.softScan(this)
            return
        }
        // The first press turns the inline camera on; later presses call rearm.
        if (inlineCameraApplies) { if (!inlineOn) { inlineOn = true; applyInline() } else inline?.rearm(); return }
        startCameraScan()
    }

    protected val laserAvailable: Boolean
        get() = (emdkUsed && EmdkScanner.active) || (hasDataWedge && DataWedge.apiAlive) ||
            DeviceProfile.kteScanner

    protected val scanButtonLabel: String
        get() = getString(
            if (laserAvailable) R.string.scan else R.string.camera_scan
        )
    private val scanButtons = mutableListOf<android.widget.TextView>()

    protected fun bindScanButtons(vararg btns: android.widget.TextView) {
        for (b in btns) {
            scanButtons.add(b)
            b.setOnClickListener {
                if (inlineCameraApplies) toggleInlineCamera() else triggerScan()
            }
        }
        updateScanButtons()
    }

    private fun updateScanButtons() {
        // When a laser becomes available, any shown inline camera is paused and hidden.
        if (inline != null && !inlineCameraApplies) {
            inline?.pause(); inlineBox?.visibility = View.GONE
        }
        val label = if (inlineCameraApplies)
            getString(if (inlineOn) R.string.cam_off else R.string.cam_on)
        else scanButtonLabel
        for (b in scanButtons) b.text = label
        onScanAvailabilityChanged(laserAvailable)
    }

    protected open fun onScanAvailabilityChanged(laser: Boolean) {}

    protected fun startCameraScan() {
        // Set so that onResume, which runs after the camera screen returns, clears it again.
        openingChild = true
        cameraLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
                .setPrompt("바코드·QR을 네모 안에 맞추세요")
                .setBeepEnabled(true)
                .setOrientationLocked(true)
                .setCaptureActivity(CameraScanActivity::class.java)
        )
    }

    /**
     * With EMDK, the scanner is restarted. Without DataWedge, only the toast appears. With a live
     * DataWedge API, the profile is configured again. Otherwise the app goes to the home screen
     * and returns after 1300 ms, so onPause and onResume re-register the receivers and configure
     * DataWedge again.
     */
    protected fun resetScanner() {
        wedge.reset()
        if (emdkUsed) {
            EmdkScanner.pauseNow()
            EmdkScanner.resume(this) { handleScanned(it, "emdk") }
            Toast.makeText(this, R.string.scanner_reset_done, Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasDataWedge) {
            Toast.makeText(this, R.string.scanner_reset_done, Toast.LENGTH_SHORT).show(); return
        }
        if (DataWedge.apiAlive) {
            DataWedge.configure(this)
            Toast.makeText(this, R.string.scanner_reset_done, Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, R.string.scanner_reconnecting, Toast.LENGTH_SHORT).show()
        // REORDER_TO_FRONT brings back the existing instance instead of stacking a new one.
        val me = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        window.decorView.postDelayed({ try { startActivity(me) } catch (_: Exception) {} }, 1300L)
    }

    abstract fun onBarcode(code: String, source: String)

    /**
     * Watches for IME inserts of at least 6 characters that CodeParser accepts as a scan. Such
     * text is removed from the field and handled as a scan, so pasting "ABC123" at offset 0
     * deletes 0..6 and sends it from source "ime". busy is kept per field and blocks re-entry
     * until the posted delete has run.
     */
    protected fun guardScanInto(vararg fields: EditText) {
        for (et in fields) {
            var busy = false
            et.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (busy || settingQuietly || s == null || count < 6) return
                    val inserted = s.subSequence(start, start + count).toString()
                    if (!CodeParser.looksLikeScan(inserted.trim())) return
                    busy = true
                    et.post {
                        val t = et.text
                        // The text may have shrunk before the post runs, so the end is clamped and
                        // the delete skipped if the range is no longer valid.
                        val end = (start + count).coerceAtMost(t.length)
                        if (start <= end) t.delete(start, end)
                        busy = false
                        handleScanned(inserted, "ime")
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }
    }

    private fun handleScanned(raw: String, source: String) {
        val code = raw.filter { it == '\u001D' || it.code >= 0x20 && it.code != 0x7F }.trim()
        if (code.isEmpty()) return
        val now = System.currentTimeMillis()
        // The same code arriving again within 400 ms from any source is dropped, so one scan
        // delivered by two paths reaches onBarcode once.
        if (code == lastCode && now - lastAt < 400) return
        lastCode = code; lastAt = now
        lastScanAt = now
        // Posted with runOnUiThread, so onBarcode always runs on the UI thread whichever thread
        // delivered the code.
        runOnUiThread { onBarcode(code, source) }
    }
}
