/*
 * Decides whether EMDK scanning should be used: always false while the Prefs flag is off,
 * otherwise whether the system shared library list contains com.symbol.emdk, checked once and then
 * cached.
 */
package kr.velretec.pda.scan

import android.content.Context
import kr.velretec.pda.Prefs

/** EMDK 스캐너를 쓸 수 있는지 — 설정에서 켜져 있고 단말에 EMDK 라이브러리가 있을 때만 true.
 *  라이브러리 확인 결과는 캐시한다. */
object EmdkSupport {
    private var cached: Boolean? = null

    fun usable(ctx: Context): Boolean {
        if (!Prefs.useEmdk) return false
        // Prefs is checked before the cache, so turning the setting off takes effect at once.
        cached?.let { return it }
        // EMDK 단말은 com.symbol.emdk 공유 라이브러리를 제공한다.
        val ok = try {
            // A null list or an exception counts as unavailable, and that false is cached too.
            ctx.packageManager.systemSharedLibraryNames?.contains("com.symbol.emdk") == true
        } catch (_: Throwable) { false }
        cached = ok
        return ok
    }
}
