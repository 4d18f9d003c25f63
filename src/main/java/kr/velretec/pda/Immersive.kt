/*
 * Applies the hide-navigation setting to an activity's window on resume, and re-hides the bar
 * after a short delay whenever it reappears.
 */
package kr.velretec.pda

import android.app.Activity
import android.view.View

/**
 * 네비게이션 바 숨김 정책.
 *  - '네비게이션 바 숨김'이 켜져 있으면: 시스템 네비게이션 바를 숨김(immersive sticky).
 *  - '숨김'이 꺼져 있으면: 바를 가리지 않음.
 */
object Immersive {
    private const val FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    fun apply(a: Activity) {
        // Writing 0 clears every flag, so the bar shows again when the setting is off.
        a.window.decorView.systemUiVisibility = if (Prefs.hideNavBar) FLAGS else 0
    }
    /** 네비게이션 바가 다시 보이면 1.5초 후 다시 감춤 */
    fun watch(a: Activity) {
        val v = a.window.decorView
        v.setOnSystemUiVisibilityChangeListener { vis ->
            if (Prefs.hideNavBar && (vis and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Skipped if the window lost focus during the 1.5 seconds.
                v.postDelayed({ if (v.hasWindowFocus()) apply(a) }, 1500)
            }
        }
    }
}
