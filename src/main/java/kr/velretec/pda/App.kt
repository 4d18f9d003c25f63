/*
 * Runs once at process start and prepares the app-wide singletons in order: Prefs, the local
 * database, voice output, auto-send and device detection. Only when DeviceProfile.kteScanner is
 * true does it max out the ring and system volumes and enable the HomeAlias component. Lifecycle
 * callbacks then keep AppState's resumed count current and apply the orientation and
 * navigation-bar policy to every activity.
 */
package kr.velretec.pda

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import kr.velretec.pda.db.AutoSender
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.scan.DeviceProfile
import kr.velretec.pda.util.Voice

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first: the callbacks below read Prefs through Immersive, and Prefs throws
        // UninitializedPropertyAccessException before init.
        Prefs.init(this)
        LocalDb.init(this)
        Voice.init(this)
        AutoSender.start()
        DeviceProfile.init(this)
        // KT 스캐너: 벨소리·시스템 볼륨을 최대로
        if (DeviceProfile.kteScanner) {
            // Any failure here is ignored, so startup continues.
            try {
                val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Flags 0 changes the volume without showing the volume panel.
                intArrayOf(AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM).forEach { st ->
                    am.setStreamVolume(st, am.getStreamMaxVolume(st), 0)
                }
            } catch (_: Exception) {}
        }
        // KT 스캐너: HomeAlias 컴포넌트 활성화
        if (DeviceProfile.kteScanner) {
            try {
                val pm = packageManager
                // DONT_KILL_APP keeps this process running while the component state changes.
                pm.setComponentEnabledSetting(
                    ComponentName(this, "kr.velretec.pda.ui.HomeAlias"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (_: Exception) {}
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(a: Activity) { AppState.onResumed(); Immersive.apply(a) }
            override fun onActivityPaused(a: Activity) { AppState.onPaused() }
            // Orientation and the bar watcher are set once per activity, at creation; the bar is
            // hidden again on every resume.
            override fun onActivityCreated(a: Activity, b: Bundle?) { ScreenMode.apply(a); Immersive.watch(a) }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }
}
