/*
 * Runs continuous ZXing decoding on a DecoratedBarcodeView and forwards accepted codes to onCode.
 * Each decoded text is trimmed and then passes two filters: the same code seen again within
 * REARM_MS, and any code within MIN_GAP_MS of the last delivered one. Tapping the view calls
 * rearm, which clears both filters. resume and pause only act when running changes.
 */
package kr.velretec.pda.scan

import android.os.SystemClock
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * ZXing 연속 디코드로 동작하는 인라인 카메라 스캐너.
 * 같은 코드의 재인식 간격과 전체 최소 간격으로 중복 호출을 막는다. resume/pause는 호출 측이 맡는다.
 */
class InlineCamera(
    private val view: DecoratedBarcodeView,
    hint: String,
    private val onCode: (String) -> Unit,
) {
    var running = false
        private set

    /**
     * Time of the last delivered code; it is 0 after construction and after rearm.
     */
    private var lastFireAt = 0L
    private val lastSeen = HashMap<String, Long>()

    init {
        // 1D + QR/DataMatrix로 디코드 형식을 한정한다.
        view.barcodeView.decoderFactory = DefaultDecoderFactory(
            listOf(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93, BarcodeFormat.ITF,
                BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
            )
        )
        view.setStatusText(hint)

        view.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                val code = result.text?.trim().orEmpty()
                if (code.isEmpty()) return
                val now = SystemClock.elapsedRealtime()
                // put both returns the previous time and stores now, so a code kept in view stays
                // suppressed: seen at 0, 1000 and 2000 ms, it fires only at 0 because each gap is
                // under 1500.
                val prev = lastSeen.put(code, now)
                // 기록이 많아지면 10초 넘게 안 보인 코드를 정리한다
                if (lastSeen.size > 64) lastSeen.entries.removeAll { now - it.value > 10_000 }
                if (prev != null && now - prev < REARM_MS) return // 같은 코드가 다시 보임 → 무시
                // Example: A fires at 0 and B at 500 ms is blocked (500 < 700). B was not delivered,
                // so its time is dropped, and B still in view at 700 ms fires.
                if (now - lastFireAt < MIN_GAP_MS) { lastSeen.remove(code); return } // 전체 최소 간격
                lastFireAt = now
                onCode(code)
            }
        })
        view.setOnClickListener { rearm() } // 눌러서 중복 억제 기록 비우기
    }

    private companion object {
        /** 연속 호출 사이 최소 간격. */
        const val MIN_GAP_MS = 700L

        /** 같은 코드를 다시 받기까지의 간격. */
        const val REARM_MS = 1500L
    }

    /** 중복 억제 기록을 비워 같은 코드도 바로 다시 받게 한다. */
    fun rearm() {
        lastSeen.clear()
        lastFireAt = 0L
    }

    fun resume() {
        // This guard makes repeated resume or pause calls harmless.
        if (!running) {
            view.resume()
            running = true
        }
    }

    fun pause() {
        if (running) {
            view.pause()
            running = false
        }
    }
}
