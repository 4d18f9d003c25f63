/*
 * Decides tablet or phone by smallest screen width and sets each activity's orientation to match;
 * App calls apply when an activity is created.
 */
package kr.velretec.pda

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import kr.velretec.pda.scan.CameraScanActivity

/**
 * 디바이스 확장성: 태블릿/스마트폰 화면 분기.
 */
object ScreenMode {
    /** 최소 화면 폭이 600dp 이상이면 태블릿 */
    fun isTablet(a: Activity): Boolean =
        a.resources.configuration.smallestScreenWidthDp >= 600

    /** 태블릿이 가로 모드인지 */
    fun isWide(a: Activity): Boolean =
        isTablet(a) && a.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE

    /**
     * 방향을 디바이스에 맞춘다. 태블릿=가로(센서 따라 좌우),
     * 스마트폰=세로 고정.
     */
    fun apply(a: Activity) {
        // 카메라 스캔 화면은 적용 대상 아님
        if (a is CameraScanActivity) return
        // For example, a smallest width of 600dp or more gets sensor landscape, while 411dp is
        // locked to portrait.
        a.requestedOrientation = if (isTablet(a))
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
