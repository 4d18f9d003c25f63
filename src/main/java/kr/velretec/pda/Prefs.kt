/*
 * Keeps every setting in the private "settings" SharedPreferences and exposes each one as a
 * property that reads or writes its own key. Getters read from storage on every access, so a
 * change takes effect the next time the value is read. init must run before any property is used,
 * because sp is lateinit; App.onCreate calls it first.
 */
package kr.velretec.pda

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID

object Prefs {
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        // The application context is used, so no activity is held by this singleton.
        sp = ctx.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // 1회 마이그레이션 (mig_113): 매입가·매가 묻기를 켜고 즉시 담기를 끔
        if (!sp.getBoolean("mig_113", false)) {
            sp.edit()
                .putBoolean("askBuyPrice", true)
                .putBoolean("askSalePrice", true)
                .putBoolean("instantAdd", false)
                .putBoolean("mig_113", true)
                .apply()
        }
    }

    /**
     * The fallback covers a null result, so callers always get a non-null string.
     */
    private fun str(key: String, def: String) = sp.getString(key, def) ?: def
    /**
     * apply() saves in the background, and the new value is readable from sp at once.
     */
    private fun putStr(key: String, v: String) = sp.edit().putString(key, v).apply()
    private fun bool(key: String, def: Boolean) = sp.getBoolean(key, def)
    private fun putBool(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()
    private fun int(key: String, def: Int) = sp.getInt(key, def)
    private fun putInt(key: String, v: Int) = sp.edit().putInt(key, v).apply()

    // ── 연결 ──
    var host: String
        get() = str("host", "")
        set(v) = putStr("host", v.trim())
    var port: Int
        get() = int("port", DEFAULT_PORT)
        set(v) = putInt("port", v)
    var token: String
        get() = str("token", "")
        set(v) = putStr("token", v.trim())

    /**
     * host and token are trimmed when written, so values made only of spaces count as unset; port
     * is not checked.
     */
    fun isConfigured() = host.isNotBlank() && token.isNotBlank()

    const val DEFAULT_PORT = 8077

    /** 보안 잠금 상태 */
    var authLocked: Boolean
        get() = bool("authLocked", false)
        set(v) = putBool("authLocked", v)

    /** 기기 고유 ID (최초 1회 생성) */
    val deviceId: String
        get() {
            // Created on first read and then stored, so later reads return the same value.
            val v = str("deviceId", "")
            if (v.isNotBlank()) return v
            // A UUID has 32 hex digits once the dashes are removed; the first 16 are kept.
            val nv = UUID.randomUUID().toString().replace("-", "").take(16)
            putStr("deviceId", nv)
            return nv
        }
    var deviceName: String
        get() {
            val v = str("deviceName", "")
            // With no stored name this falls back to the manufacturer and model joined by a space;
            // trim removes the space if one part is empty.
            return if (v.isNotBlank()) v else "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        }
        set(v) = putStr("deviceName", v.trim())
    /** 마트명 */
    var martName: String
        get() = str("martName", "")
        set(v) = putStr("martName", v)

    // ── 장바구니 옵션(동작 분기) ──
    /** 바코드 찍으면 매입가를 묻는다. 꺼져 있으면 묻지 않음. */
    var askBuyPrice: Boolean
        get() = bool("askBuyPrice", true)
        set(v) = putBool("askBuyPrice", v)
    /** 바코드 찍으면 매가를 묻는다 */
    var askSalePrice: Boolean
        get() = bool("askSalePrice", true)
        set(v) = putBool("askSalePrice", v)
    /** 바코드 찍으면 즉시 장바구니에 담는다 */
    var instantAdd: Boolean
        get() = bool("instantAdd", false)
        set(v) = putBool("instantAdd", v)
    /** 기본 수량 */
    var defaultQty: Int
        get() = int("defaultQty", 1)
        set(v) = putInt("defaultQty", v)
    var labelReplace: Boolean
        get() = bool("labelReplace", true)
        set(v) = putBool("labelReplace", v)
    /** 앱 내부 카메라로 스캔 */
    var inlineCamera: Boolean
        get() = bool("inlineCamera", true)
        set(v) = putBool("inlineCamera", v)
    /** EMDK API로 스캔 */
    var useEmdk: Boolean
        get() = bool("useEmdk", true)
        set(v) = putBool("useEmdk", v)
    /** 스캔 인식 시 앱 자동 전면화 (기본 켬) */
    var scanOpensApp: Boolean
        get() = bool("scanOpensApp", true)
        set(v) = putBool("scanOpensApp", v)
    /** 하단 네비게이션 바 숨김 (기본 켬) */
    var hideNavBar: Boolean
        get() = bool("hideNavBar", true)
        set(v) = putBool("hideNavBar", v)
    var wallpaperBlackDone: Boolean
        get() = bool("wallpaperBlackDone", false)
        set(v) = putBool("wallpaperBlackDone", v)
    var adminPin: String
        get() = str("adminPin", "")
        set(v) = putStr("adminPin", v.trim())

    /** 화면 밝기 최대 (기본 켬) */
    var maxBrightness: Boolean
        get() = bool("maxBrightness", true)
        set(v) = putBool("maxBrightness", v)

    /** 자동 제출 주기(분), 0~600 으로 제한 */
    var autoSendMinutes: Int
        get() = int("autoSendMinutes", 20)
        set(v) = putInt("autoSendMinutes", v.coerceIn(0, 600))
    /** OTA 업데이트 URL */
    var updateUrl: String
        get() = str("updateUrl", "")
        set(v) = putStr("updateUrl", v.trim())
    /** 마지막으로 선택한 거래처 코드(빠른 재선택) */
    var lastSupplierCode: Int
        get() = int("lastSupplierCode", 0)
        set(v) = putInt("lastSupplierCode", v)
}
