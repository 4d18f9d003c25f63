/*
 * Classifies the device once and then decides, for each KeyEvent, whether it came from a physical
 * keypad and whether it must be swallowed. init must run first: it sets name, hardwareKeypad and
 * kteScanner. Until it runs, hardwareKeypad stays false, so both checks return false for every
 * event. Both checks accept only non-virtual devices with an alphabetic keyboard, and both let
 * scanner-trigger events through by their scan code.
 */
package kr.velretec.pda.scan

import android.content.Context
import android.os.Build
import android.view.InputDevice
import android.view.KeyEvent

/**
 * 단말/스캐너 종류 감지 + 하드웨어 키패드 키 차단 판정.
 *
 * ALLOWED: 하드 키패드에서도 통과시킬 키.
 *  - DEL 67, FORWARD_DEL 112, ENTER 66, NUMPAD_ENTER 160, BACK 4, VOL± 24/25, POWER 26
 *  - 스캔 트리거(스캔코드 set)는 항상 통과
 */
object DeviceProfile {
    // 스캐너 키의 linux 스캔코드 set
    val SCAN_SCANCODES = setOf(744, 753, 754)

    private val ALLOWED = setOf(
        KeyEvent.KEYCODE_DEL,          // 67
        KeyEvent.KEYCODE_FORWARD_DEL,  // 112
        KeyEvent.KEYCODE_ENTER,        // 66
        KeyEvent.KEYCODE_NUMPAD_ENTER, // 160
        KeyEvent.KEYCODE_BACK,         // 4
        KeyEvent.KEYCODE_VOLUME_UP,    // 24
        KeyEvent.KEYCODE_VOLUME_DOWN,  // 25
        KeyEvent.KEYCODE_POWER,        // 26
    )

    var name: String = "일반 안드로이드"
        private set
    var hardwareKeypad: Boolean = false
        private set
    var kteScanner: Boolean = false
        private set

    fun init(ctx: Context) {
        val pm = ctx.packageManager
        // The device counts as the EMDK kind when the system lists the com.symbol.emdk shared
        // library; any exception counts as absent.
        val zebra = try {
            pm.systemSharedLibraryNames?.contains("com.symbol.emdk") == true
        } catch (e: Exception) { false }
        // The package check runs only on devices without EMDK, so kteScanner is always false
        // there.
        kteScanner = if (zebra) false else try {
            pm.getPackageInfo("com.mipha.ScanDemo", 0); true
        } catch (e: Exception) { false }
        // EMDK devices never get hardwareKeypad, so blocksKey lets every key through on them.
        hardwareKeypad = !zebra && physicalKeypad() != null
        name = when {
            zebra -> "Zebra ${Build.MODEL}"
            kteScanner -> "KTE 스캐너 PDA (${Build.MODEL})"
            else -> "${Build.MANUFACTURER} ${Build.MODEL}"
        }
    }

    /**
     * Returns the first non-virtual input device with an alphabetic keyboard that reports
     * KEYCODE_1, or null when none matches.
     */
    private fun physicalKeypad(): InputDevice? =
        InputDevice.getDeviceIds().asSequence()
            .mapNotNull { InputDevice.getDevice(it) }
            .firstOrNull { !it.isVirtual && it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC && it.hasKeys(KeyEvent.KEYCODE_1)[0] }

    /** 실제 하드키패드 발 이벤트인지(가상 키보드·스캔 트리거 제외) */
    fun isPhysicalKeypad(e: KeyEvent): Boolean {
        if (!hardwareKeypad) return false
        val d = e.device ?: return false
        // Unlike blocksKey, this ignores the key code, so digits and ALLOWED keys from the keypad
        // also return true.
        return !d.isVirtual && d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC && e.scanCode !in SCAN_SCANCODES
    }

    /** 하드키패드에서 온 키를 막아야 하는지 — 숫자 0-9·KP 숫자·ALLOWED 외의 키는 차단.
     *  스캔 트리거는 스캔코드 체크로 예외 처리. */
    fun blocksKey(e: KeyEvent): Boolean {
        if (!hardwareKeypad) return false
        val d = e.device ?: return false
        if (d.isVirtual || d.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false
        if (e.scanCode in SCAN_SCANCODES) return false
        val k = e.keyCode
        // Example: KEYCODE_5 or NUMPAD_5 passes, ENTER passes via ALLOWED, and a letter key from
        // the keypad returns true and is blocked.
        if (k in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 || k in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9) return false
        return k !in ALLOWED
    }
}
