/*
 * Keeps a single EMDK barcode scanner open across activity resume and pause, and passes each
 * decoded string to the current subscriber on the main thread. resume either requests the EMDK
 * manager, which answers asynchronously through onOpened, or opens the scanner directly when a
 * manager is already held. pause only schedules releaseNow, and a resume within RELEASE_DELAY_MS
 * cancels it. Once open, each IDLE status sets up the decoders once and re-arms a read after 80
 * ms, so reads follow each other while wantActive is true. active and lastError change only
 * through setActive and fail, which post onStateChanged to the main thread.
 */
package kr.velretec.pda.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.symbol.emdk.EMDKManager
import com.symbol.emdk.EMDKResults
import com.symbol.emdk.barcode.BarcodeManager
import com.symbol.emdk.barcode.ScanDataCollection
import com.symbol.emdk.barcode.Scanner
import com.symbol.emdk.barcode.ScannerException
import com.symbol.emdk.barcode.ScannerResults
import com.symbol.emdk.barcode.StatusData

/**
 * Symbol/Zebra 단말의 EMDK 하드웨어 스캐너.
 * - resume으로 EMDK 매니저를 얻고 스캐너를 열어 물리 트리거로 읽는다.
 * - pause는 해제를 잠깐 유예하고, 그 사이 다시 resume되면 스캐너를 유지한다.
 * onStateChanged는 상태 표시 갱신용.
 */
object EmdkScanner : EMDKManager.EMDKListener, Scanner.DataListener, Scanner.StatusListener {

    private const val TAG = "BaroPDA"

    // 스캐너 상태(active)가 바뀔 때 메인 스레드에서 호출된다.
    @Volatile
    var onStateChanged: (() -> Unit)? = null

    // 스캔 결과를 받을 구독자
    @Volatile
    private var listener: ((String) -> Unit)? = null

    private var manager: EMDKManager? = null
    private var scanner: Scanner? = null
    /**
     * true from the getEMDKManager call until onOpened, a failed start or releaseNow; while it is
     * set, repeated resume calls only update listener and wantActive.
     */
    private var requested = false   // getEMDKManager 호출 중복 방지
    /**
     * Reset on every new open so that configureOnce applies the decoder setup once per opened
     * scanner.
     */
    private var configured = false

    // pause 후 해제를 유예하는 핸들러.
    private val main = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks in resume, pause and pauseNow can cancel a
     * release that is already posted.
     */
    private val releaseLater = Runnable { releaseNow() }
    private const val RELEASE_DELAY_MS = 1500L

    @Volatile var active: Boolean = false
        private set
    @Volatile var lastError: String? = null
        private set
    /**
     * Read by onOpened, onStatus and releaseNow to decide whether to open, re-arm or keep the
     * scanner.
     */
    private var wantActive = false     // pause로 끄면 해제

    /** EMDK 매니저를 얻고 스캐너를 연다. 액티비티 resume에서 호출.
     *  스캔 결과는 onData로 메인 스레드에서 전달된다. */
    fun resume(ctx: Context, onData: (String) -> Unit) {
        // 유예된 해제를 취소한다.
        main.removeCallbacks(releaseLater)
        // Replaced on every resume, so only the latest subscriber receives scans.
        listener = onData
        wantActive = true
        val m = manager
        if (m == null) {
            // onOpened will see wantActive and open the scanner itself.
            if (requested) return // 콜백 대기 중
            requested = true
            try {
                val r = EMDKManager.getEMDKManager(ctx.applicationContext, this)
                if (r.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                    // Clearing the flag lets the next resume try again.
                    requested = false
                    fail("EMDK 시작 실패: ${r.statusCode}")
                }
            } catch (t: Throwable) {
                requested = false
                fail("EMDK 없음: ${t.message}")
            }
        } else {
            // Also the path when resume comes back within the release delay while the scanner is
            // still open: openScanner then only re-arms a read.
            openScanner()
        }
    }

    /** 액티비티 pause — 즉시 해제하지 않고 RELEASE_DELAY_MS만큼 유예한다.
     *  그 사이 resume되면 스캐너를 유지한다. */
    fun pause() {
        wantActive = false
        listener = null
        main.removeCallbacks(releaseLater)
        // Example: pause at t=0 and resume at t=1000 ms removes the posted release before it runs;
        // a resume at t=2000 ms finds manager null and requests a new one.
        main.postDelayed(releaseLater, RELEASE_DELAY_MS)
    }

    /** 유예 없이 즉시 스캐너와 EMDK 매니저를 해제한다. 다음 resume이 처음부터 다시 연다. */
    fun pauseNow() {
        wantActive = false
        listener = null
        main.removeCallbacks(releaseLater)
        // wantActive was cleared first, so the guard in releaseNow lets the release go ahead.
        releaseNow()
    }

    private fun releaseNow() {
        // A release that runs while a resume is in effect leaves the scanner and manager in place.
        if (wantActive) return // 유예 중 다시 resume됨 — 스캐너 유지
        closeScanner()
        // Errors from release are ignored so that manager and requested are still reset, and the
        // next resume starts from the beginning.
        try { manager?.release() } catch (_: Throwable) {}
        manager = null
        requested = false
    }

    /** 소프트웨어 트리거: 읽기 대기 중이면 취소하고 다음 IDLE에서 소프트 읽기를 시작하며,
     *  아니면 바로 소프트 읽기를 시작한다. */
    private var softPending = false
    /**
     * Returns false when no scanner is open or EMDK throws a ScannerException; true means a soft
     * read was started or a pending read was cancelled.
     */
    fun softScan(): Boolean {
        val s = scanner ?: return false
        return try {
            // A cancelled read leads to IDLE, where the posted readHard sees softPending and uses
            // SOFT_ONCE for that one read.
            if (s.isReadPending) { softPending = true; s.cancelRead() } else { s.triggerType = Scanner.TriggerType.SOFT_ONCE; s.read() }
            true
        } catch (e: ScannerException) { Log.w(TAG, "softScan: ${e.message}"); false }
    }

    // ----- EMDKManager 콜백 -----
    override fun onOpened(m: EMDKManager) {
        manager = m
        requested = false
        // If pause came before this callback, the manager is kept but no scanner is opened until
        // the next resume.
        if (wantActive) openScanner()
    }

    override fun onClosed() {
        closeScanner()
        try { manager?.release() } catch (_: Throwable) {}
        manager = null
        setActive(false)
    }

    // ----- 스캐너 수명 -----
    private fun openScanner() {
        // readHard returns while a read is still pending, so this does not stack reads.
        if (scanner != null) { readHard(); return } // 이미 열려 있음 → 읽기만 재개
        try {
            // The safe cast yields null when the manager is missing or returns a different type,
            // and both cases go to fail.
            val bm = manager?.getInstance(EMDKManager.FEATURE_TYPE.BARCODE) as? BarcodeManager
            if (bm == null) { fail("BarcodeManager 없음"); return }
            val s = bm.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT)
            if (s == null) { fail("스캐너 없음"); return }
            s.addDataListener(this)
            s.addStatusListener(this)
            s.triggerType = Scanner.TriggerType.HARD
            s.enable()
            scanner = s
            // configureOnce then runs at the next IDLE of this scanner.
            configured = false // 첫 IDLE에서 심볼로지 설정
            setActive(true)
            lastError = null
            Log.i(TAG, "EMDK scanner enabled")
        } catch (t: Throwable) { fail("스캐너 열기 실패: ${t.message}") }
    }

    private fun closeScanner() {
        val s = scanner ?: return
        // Cleared before teardown so that readHard, softScan and onStatus see no scanner from here
        // on.
        scanner = null
        // Each step has its own try so that one failing call does not skip the later ones.
        try { if (s.isReadPending) s.cancelRead() } catch (_: Throwable) {}
        try { s.disable() } catch (_: Throwable) {}
        try { s.removeDataListener(this); s.removeStatusListener(this) } catch (_: Throwable) {}
        try { s.release() } catch (_: Throwable) {}
        setActive(false)
        Log.i(TAG, "EMDK scanner released")
    }

    /** 주요 1D, GS1 DataBar, QR/DataMatrix 디코더를 한 번 켠다. */
    private fun configureOnce(s: Scanner) {
        if (configured) return
        // Set before the try, so a failed setup is not retried until the scanner is reopened.
        configured = true
        try {
            val c = s.getConfig()
            c.decoderParams.ean13.enabled = true; c.decoderParams.ean8.enabled = true
            c.decoderParams.upca.enabled = true; c.decoderParams.upce0.enabled = true
            c.decoderParams.code128.enabled = true; c.decoderParams.code39.enabled = true
            c.decoderParams.i2of5.enabled = true
            c.decoderParams.qrCode.enabled = true; c.decoderParams.dataMatrix.enabled = true
            c.decoderParams.gs1Databar.enabled = true; c.decoderParams.gs1DatabarExp.enabled = true
            s.setConfig(c)
        } catch (t: Throwable) { Log.w(TAG, "EMDK config: ${t.message}") }
    }

    private fun readHard() {
        val s = scanner ?: return
        try {
            // Several IDLE posts can queue up; this keeps only one read active.
            if (s.isReadPending) return
            s.triggerType = if (softPending) Scanner.TriggerType.SOFT_ONCE else Scanner.TriggerType.HARD
            // softPending applies to this one read only; later reads go back to HARD.
            softPending = false
            s.read()
        } catch (e: ScannerException) { Log.w(TAG, "read: ${e.message}") }
    }

    // ----- 상태 / 데이터 -----
    override fun onStatus(sd: StatusData) {
        Log.i(TAG, "EMDK status ${sd.getState()}")
        when (sd.getState()) {
            StatusData.ScannerStates.IDLE -> {
                scanner?.let { configureOnce(it) }
                // Nothing is posted once pause has cleared wantActive, so the read loop stops
                // there.
                if (wantActive) main.postDelayed({ readHard() }, 80) // 80ms 뒤 다시 읽기 시작
            }
            StatusData.ScannerStates.ERROR -> Log.w(TAG, "EMDK status ERROR: ${sd.getFriendlyName()}")
            else -> {}
        }
    }

    override fun onData(col: ScanDataCollection?) {
        // Null or unsuccessful collections are dropped without notice.
        if (col == null || col.getResult() != ScannerResults.SUCCESS) return
        for (d in col.getScanData()) {
            val text = d.getData() ?: continue
            // The subscriber captured here still runs in the posted lambda, even if pause clears
            // listener before it executes.
            val cb = listener ?: continue
            // 구독자에게는 메인 스레드에서 전달한다.
            main.post { cb(text) }
        }
    }

    private fun setActive(v: Boolean) {
        // active changes at once on the calling thread, while observers are told later on the main
        // thread.
        active = v
        // 상태 변경을 메인 스레드에서 알린다.
        main.post { onStateChanged?.invoke() }
    }

    /**
     * lastError is set before setActive posts the change, so observers can read the message; a
     * successful openScanner clears it.
     */
    private fun fail(msg: String) { lastError = msg; Log.w(TAG, msg); setActive(false) }
}
