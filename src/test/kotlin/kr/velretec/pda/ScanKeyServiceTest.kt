/*
 * Calls ScanKeyService's key handling directly. onKeyEvent is invoked by reflection, and a started
 * MainActivity counts as the app being opened. The tests check the 1500 ms limit between opens and
 * that scan code 744 on KEYCODE_UNKNOWN also opens. No open happens when the preference is off, a
 * screen of the app is resumed, or settings is in front. No open happens either for a key up or
 * for a different key.
 */
package kr.velretec.pda

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.view.accessibility.AccessibilityEvent
import kr.velretec.pda.scan.ScanKeyService
import kr.velretec.pda.ui.MainActivity
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock.advanceBy
import java.time.Duration.ofMillis

@RunWith(RobolectricTestRunner::class)
class ScanKeyServiceTest {
    private lateinit var svc: ScanKeyService
    private val onKey = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        .apply { isAccessible = true }   // protected: the system calls it for every key

    @Before fun setUp() {
        repeat(20) { AppState.onPaused() }                    // none of our screens in front
        svc = Robolectric.setupService(ScanKeyService::class.java)
        // Moves the clock 10 s forward, so the first key lies well past 1500 ms from the clock's
        // start.
        advanceBy(ofMillis(10_000))
        front("com.example.shop")
    }

    private fun front(pkg: String) = svc.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })

    /** true when the key started MainActivity; the key itself is never swallowed */
    private fun opens(action: Int = ACTION_DOWN, key: Int = KEYCODE_BUTTON_L1, scanCode: Int = 0): Boolean {
        assertEquals(false, onKey.invoke(svc, KeyEvent(0, 0, action, key, 0, 0, 0, scanCode)))
        // nextStartedActivity removes the intent it returns, so each call sees only what its own
        // key started.
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        return i.component!!.className == MainActivity::class.java.name
    }

    @Test
    fun scanKeyOpensTheAppAtMostOncePer1500ms() {
        assertTrue(opens())
        advanceBy(ofMillis(1400))
        // 1,400 ms after the first open, still inside the 1,500 ms limit.
        assertFalse(opens())
        advanceBy(ofMillis(100))
        // 1,400 + 100 = 1,500 ms, so an open is allowed again, here from scan code 744.
        assertTrue(opens(key = KEYCODE_UNKNOWN, scanCode = 744))
    }

    @Test
    fun noOpenWhenOffInFrontKeepOutAppOrNotAScanKeyDown() {
        Prefs.scanOpensApp = false
        assertFalse(opens())
        Prefs.scanOpensApp = true
        AppState.onResumed()
        assertFalse(opens())
        AppState.onPaused()
        front("com.android.settings"); front("com.android.systemui")   // the shade does not replace it
        assertFalse(opens())
        front("com.example.shop")
        // With ||, the second key runs only when the first did not open, which is the expected
        // outcome.
        assertFalse(opens(action = ACTION_UP) || opens(key = KEYCODE_A))
        assertTrue(opens())                                     // the refusals did not use up the 1.5 s
    }
}
