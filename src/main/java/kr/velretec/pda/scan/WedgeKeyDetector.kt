/*
 * Sorts keyboard-style input into scans and ordinary typing. Each printable character or
 * multi-character event goes into buf through appendBurst, which updates lastAt and re-arms a
 * main-looper timer. A chunk ends on a gap longer than burstGapMs, on Enter or Tab, or when the
 * timer fires. On Enter, a chunk of at least minScanLength goes to onScan and a shorter one goes
 * back through insertText. A chunk ended by the timer counts as a scan only if CodeParser accepts
 * it or a barcode field is focused. reset cancels the timer and clears both buf and any pending
 * Enter-up swallow.
 */
package kr.velretec.pda.scan

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * 키보드 와이지(wedge) 스캐너의 문자열 입력을 감지.
 * 스캐너는 사람보다 빠른 속도로 문자를 밀어 넣고 마지막에 Enter를 보낸다.
 * 연속 입력이 burst로 들어오고, Enter 때 버퍼가 minScanLength 이상이면 스캔으로 판정하며
 * 그 Enter(와 뒤따르는 up)는 삼킨다.
 */
class WedgeKeyDetector(
    /** 확정된 스캔 값 */
    private val onScan: (String) -> Unit,
    /** 스캔이 아닌 것으로 판단된 문자열 — 포커스된 입력창에 주입 */
    private val insertText: (String) -> Unit,
    /** 지금 바코드 대상 입력창에 포커스가 있는가 */
    private val barcodeFieldFocused: () -> Boolean = { false }
) {
    var minScanLength = 4
    /** burst 간 최대 간격(ms) */
    var burstGapMs: Long = 150

    private val buf = StringBuilder()
    private var lastAt = 0L
    // Set when an Enter down is taken as a scan, so its matching up is eaten too and the host
    // never sees half an Enter.
    private var swallowEnterUp = false
    private val handler = Handler(Looper.getMainLooper())
    private val flushRunnable = Runnable { flushBuffer(byTimer = true) }

    /** 이벤트를 처리했으면 true(소비) */
    fun onKeyEvent(e: KeyEvent): Boolean {
        val code = e.keyCode
        // Tab counts as a terminator too, so a code ended with either key is handled the same way.
        val isEnter = code == KeyEvent.KEYCODE_ENTER ||
                code == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                code == KeyEvent.KEYCODE_TAB

        if (isEnter) {
            if (e.action == KeyEvent.ACTION_UP) {
                // 스캔으로 삼킨 Enter의 up도 삼킨다
                if (swallowEnterUp) {
                    swallowEnterUp = false
                    return true
                }
                return false
            }
            // An empty buffer means the Enter did not end a burst, so it passes through to the
            // host.
            if (buf.isEmpty()) return false
            handler.removeCallbacks(flushRunnable)
            val value = buf.toString()
            buf.setLength(0)
            // Example with minScanLength 4: a buffered 8801234 followed by Enter goes to onScan
            // and the Enter is consumed. A buffered 12 is reinserted as text and the Enter still
            // reaches the field.
            if (value.length >= minScanLength) {
                swallowEnterUp = true
                onScan(value)
                return true
            } else {
                // 스캔이 아니면 누적해 온 글자를 제자리에 넣고 Enter는 통과시킨다.
                insertText(value)
            }
            return false
        }

        // 여러 문자를 한 번에 담은 이벤트
        if (e.action == KeyEvent.ACTION_MULTIPLE && e.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            val chars = e.characters ?: return false
            // 버퍼가 비어 있을 때 한 글자짜리는 일반 입력으로 둔다
            if (buf.isEmpty() && chars.length < 2) return false
            appendBurst(chars, e.eventTime)
            return true
        }

        val c = e.unicodeChar
        // Only printable ASCII is buffered. A space is kept only mid-buffer, so a leading space is
        // typed normally.
        val isPrintable = c in 33..126 || (c == 32 && buf.isNotEmpty())
        if (!isPrintable || e.isAltPressed || e.isCtrlPressed) return false
        if (e.action != KeyEvent.ACTION_DOWN) return true  // up은 삼켜서 중복 입력 방지
        appendBurst(c.toChar().toString(), e.eventTime)
        return true
    }

    private fun appendBurst(chars: String, now: Long) {
        // Example with burstGapMs 150: keys at 0 and 100 ms join one chunk. A key at 300 ms first
        // flushes the earlier chunk as typed text, then starts a new chunk.
        if (buf.isNotEmpty() && now - lastAt > burstGapMs) {
            // 간격이 벌어졌으면 앞 덩어리는 스캔이 아닌 텍스트로 내보낸다
            flushBuffer(byTimer = false)
        }
        buf.append(chars)
        lastAt = now
        handler.removeCallbacks(flushRunnable)
        handler.postDelayed(flushRunnable, burstGapMs)
    }

    private fun flushBuffer(byTimer: Boolean) {
        if (buf.isEmpty()) return
        val value = buf.toString()
        buf.setLength(0)
        val looksScan = CodeParser.looksLikeScan(value.trim()) ||
                (value.length >= minScanLength && barcodeFieldFocused())
        // Chunks cut off by a gap always go to insertText. Only the timer path can call onScan
        // without an Enter.
        if (byTimer && looksScan) onScan(value) else insertText(value)
    }

    fun reset() { handler.removeCallbacks(flushRunnable); buf.setLength(0); swallowEnterUp = false }
}
