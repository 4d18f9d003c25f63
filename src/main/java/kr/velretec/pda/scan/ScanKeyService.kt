/*
 * Watches window-state changes to remember which app is in front. On a scan-key press it brings
 * MainActivity forward, unless that option is off, the app is already in front, the front app is
 * on the keep-out list, or the last launch was under 1.5 s ago. frontPkg is written by window
 * events and read by key events, so it is marked volatile to give key handling the latest value.
 * Every key event returns false, so the scan key still reaches the front app. isEnabled lets other
 * code check whether the user has turned the service on.
 */
package kr.velretec.pda.scan

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import kr.velretec.pda.AppState
import kr.velretec.pda.Prefs
import kr.velretec.pda.ui.MainActivity

/**
 * 접근성 서비스: 앞 화면의 패키지를 기억해 두고, 스캔 키가 눌리면 우리 앱을 띄운다.
 * 키 이벤트 자체는 삼키지 않는다(항상 false).
 */
class ScanKeyService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A null event gives a null eventType, which never equals the constant, so the method
        // returns early.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // System UI and the bare android package are skipped, so a notification shade or system
        // dialog does not replace the real front app.
        if (pkg in IGNORE) return
        frontPkg = pkg
    }

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Only the first down of a press counts. Ups and auto-repeats while the key is held pass
        // through, so holding the key launches at most once.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
        if (!isScanKey(event)) return false
        // 앱이 이미 앞에 있으면 띄울 필요가 없다.
        if (!Prefs.scanOpensApp || AppState.inFront) return false
        // 앱을 열지 않을 앞 화면
        val front = frontPkg
        if (front != null && keepOut(front)) return false
        // 1.5초 안에 다시 눌려도 재실행하지 않는다.
        val now = SystemClock.uptimeMillis()
        // Example: a launch at uptime 10000 ms blocks presses through 11499, and a press at 11500
        // launches again. uptimeMillis is used because it only moves forward.
        if (now - lastOpenAt < 1500) return false
        lastOpenAt = now
        try {
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses an existing MainActivity and drops any screens above it, rather than stacking
            // a new copy.
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            Log.i(TAG, "scan key ${event.keyCode}/${event.scanCode} → open app home (front=$front)")
        } catch (e: Exception) {
            Log.w(TAG, "open app: ${e.message}")
            return false
        }
        return false
    }

    private var lastOpenAt = 0L

    @Volatile private var frontPkg: String? = null

    companion object {
        private const val TAG = "BaroPDA"

        private val SCAN_SCANCODES = DeviceProfile.SCAN_SCANCODES

        private val SCAN_KEYCODES = setOf(
            10036,
            KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1,
        )

        /**
         * A key matches if either its hardware scan code or its key code is in the lists, since
         * devices may report the trigger either way.
         */
        fun isScanKey(e: KeyEvent): Boolean =
            e.scanCode in SCAN_SCANCODES || e.keyCode in SCAN_KEYCODES

        private val IGNORE = setOf("com.android.systemui", "android")
        private fun keepOut(p: String): Boolean =
            p == "com.togethers.handterminal" ||
            p.startsWith("com.symbol.") ||
            p.startsWith("com.zebra.") ||
            p == "com.android.settings" ||
            p.endsWith(".packageinstaller")

        /**
         * The secure setting lists enabled services as colon-separated component names. Both the
         * full class form and the package-relative short form are accepted, and the match ignores
         * case. If the setting is missing, the service counts as not enabled.
         */
        fun isEnabled(ctx: Context): Boolean {
            val v = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            val full = "${ctx.packageName}/${ScanKeyService::class.java.name}"
            val short = "${ctx.packageName}/.scan.ScanKeyService"
            return v.split(':').any { it.equals(full, true) || it.equals(short, true) }
        }
    }
}
