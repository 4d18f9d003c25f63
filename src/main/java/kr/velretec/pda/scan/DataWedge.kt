/*
 * Drives the DataWedge service entirely through broadcast intents. configure enables the service,
 * creates the BaroPDA profile and pushes a full SET_CONFIG, so scans arrive as ACTION_SCAN
 * broadcasts rather than as keystrokes; softScan starts a scan on demand. Every command is built
 * by apiIntent, requests a reply and carries a COMMAND_IDENTIFIER. Replies come back on
 * RESULT_ACTION to a receiver from newResultReceiver, registered with getResultFilter. That
 * receiver writes the volatile apiAlive, dwVersion and lastResult fields so other threads can read
 * the diagnostic state.
 */
package kr.velretec.pda.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

object DataWedge {
    const val PROFILE = "BaroPDA"
    /**
     * Every scan is broadcast with this action because configure writes it into the INTENT
     * plugin's intent_action, so a scan receiver must filter on exactly this string.
     */
    const val ACTION_SCAN = "kr.velretec.pda.SCAN"

    // DataWedge 스캔 결과 extra key
    const val EXTRA_DATA = "com.symbol.datawedge.data_string"
    const val EXTRA_LABEL = "com.symbol.datawedge.label_type"

    private const val DW_PKG = "com.symbol.datawedge"
    private const val DW_ACTION = "com.symbol.datawedge.api.ACTION"
    /**
     * DataWedge replies on this action to any command sent with SEND_RESULT "true";
     * getResultFilter matches it.
     */
    const val RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION"
    const val TAG = "BaroPDA"

    // 진단용: 응답 수신 여부/상태
    @Volatile var apiAlive = false
    @Volatile var lastResult = ""
    @Volatile var dwVersion = ""

    /**
     * Only NameNotFoundException counts as "not installed"; any other exception from the package
     * lookup is not caught here.
     */
    fun isAvailable(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(DW_PKG, 0); true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * The installed package's versionName, "?" when it has none, and "" if the lookup throws
     * anything; dwVersion differs because DataWedge itself reports it.
     */
    fun version(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(DW_PKG, 0).versionName ?: "?"
    } catch (e: Exception) { "" }

    /** DataWedge 활성화 후 프로파일(바코드·인텐트 출력, 키스트로크 끔)을 생성/설정 */
    fun configure(ctx: Context) {
        // Returns without sending anything when DataWedge is absent, so calling configure on other
        // devices does nothing.
        if (!isAvailable(ctx)) return
        // Commands go out in this order: enable, create profile, set config, enable scanner
        // plugin, version query. Their distinct identifiers let lastResult show which step a reply
        // answers.
        api(ctx, "com.symbol.datawedge.api.ENABLE_DATAWEDGE", true, "enable")
        api(ctx, "com.symbol.datawedge.api.CREATE_PROFILE", PROFILE, "create")

        // 프로파일 전체 설정 (모든 번들 value는 문자열)
        val barcode = Bundle().apply {
            putString("PLUGIN_NAME", "BARCODE"); putString("RESET_CONFIG", "true")
            putBundle("PARAM_LIST", Bundle().apply {
                putString("scanner_selection", "auto")
                putString("scanner_input_enabled", "true")
                putString("decoder_ean13", "true"); putString("decoder_ean8", "true")
                putString("decoder_upca", "true"); putString("decoder_upce0", "true")
                putString("decoder_code128", "true"); putString("decoder_code39", "true")
                putString("decoder_i2of5", "true"); putString("decoder_qrcode", "true")
                putString("decoder_datamatrix", "true")
                putString("decoder_gs1_databar", "true"); putString("decoder_gs1_databar_exp", "true")
            })
        }
        val intentOut = Bundle().apply {
            putString("PLUGIN_NAME", "INTENT"); putString("RESET_CONFIG", "true")
            putBundle("PARAM_LIST", Bundle().apply {
                putString("intent_output_enabled", "true")
                putString("intent_action", ACTION_SCAN)
                putString("intent_category", "android.intent.category.DEFAULT")
                putString("intent_delivery", "2") // broadcast
            })
        }
        val keystroke = Bundle().apply {
            putString("PLUGIN_NAME", "KEYSTROKE")
            // 키스트로크 출력 OFF
            putString("RESET_CONFIG", "true")
            putBundle("PARAM_LIST", Bundle().apply {
                putString("keystroke_output_enabled", "false")
            })
        }
        // APP_LIST: 현재 패키지의 모든 액티비티
        val app = Bundle().apply {
            putString("PACKAGE_NAME", ctx.packageName)
            putStringArray("ACTIVITY_LIST", arrayOf("*"))
        }
        val main = Bundle().apply {
            putString("PROFILE_NAME", PROFILE)
            putString("PROFILE_ENABLED", "true")
            putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
            putParcelableArrayList("PLUGIN_CONFIG", arrayListOf(barcode, intentOut, keystroke))
            putParcelableArray("APP_LIST", arrayOf(app))
        }
        // Sent directly instead of through api because the value is a Bundle, which neither api
        // overload accepts.
        ctx.sendBroadcast(apiIntent().apply {
            putExtra("com.symbol.datawedge.api.SET_CONFIG", main)
            putExtra("SEND_RESULT", "true")
            putExtra("COMMAND_IDENTIFIER", "setconfig")
        })
        api(ctx, "com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN", "ENABLE_PLUGIN", "plugin")
        // The value is empty; a reply carrying a DATAWEDGE version is what sets dwVersion and
        // apiAlive.
        api(ctx, "com.symbol.datawedge.api.GET_VERSION_INFO", "", "version")  // 응답이 오면 IPC 정상
    }

    /** SOFT_SCAN_TRIGGER API와 구형 ACTION_SOFTSCANTRIGGER 인텐트를 모두 보내 소프트 스캔 시작 */
    fun softScan(ctx: Context) {
        api(ctx, "com.symbol.datawedge.api.SOFT_SCAN_TRIGGER", "START_SCANNING", "softscan")
        // The older trigger passes its parameter as EXTRA_PARAMETER and asks for no result, so
        // only the SOFT_SCAN_TRIGGER call above can show up in lastResult.
        ctx.sendBroadcast(Intent("com.symbol.datawedge.api.ACTION_SOFTSCANTRIGGER").apply {
            setPackage(DW_PKG)
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            putExtra("com.symbol.datawedge.api.EXTRA_PARAMETER", "START_SCANNING")
        })
    }

    /**
     * setPackage limits delivery to DataWedge. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast
     * reach it even if it is in the stopped state.
     */
    private fun apiIntent() = Intent(DW_ACTION).apply {
        setPackage(DW_PKG)
        addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
    }
    /**
     * Both overloads differ only in the value's type; the Boolean one serves ENABLE_DATAWEDGE.
     */
    private fun api(ctx: Context, extra: String, value: String, id: String) {
        ctx.sendBroadcast(apiIntent().apply {
            putExtra(extra, value)
            putExtra("SEND_RESULT", "true")
            putExtra("COMMAND_IDENTIFIER", id)
        })
    }
    private fun api(ctx: Context, extra: String, value: Boolean, id: String) {
        ctx.sendBroadcast(apiIntent().apply {
            putExtra(extra, value)
            putExtra("SEND_RESULT", "true")
            putExtra("COMMAND_IDENTIFIER", id)
        })
    }

    /** DataWedge API 결과 수신용 필터 */
    fun getResultFilter(): IntentFilter =
        IntentFilter(RESULT_ACTION).apply { addCategory("android.intent.category.DEFAULT") }

    /**
     * Each call builds a new receiver, and the caller owns registering it with getResultFilter and
     * unregistering it.
     */
    fun newResultReceiver(): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val cmd = intent.getStringExtra("COMMAND").orEmpty()
                val id = intent.getStringExtra("COMMAND_IDENTIFIER").orEmpty()
                val result = intent.getStringExtra("RESULT").orEmpty()
                // A missing RESULT_INFO bundle or code becomes "", which the tag builder below
                // then drops.
                val code = intent.getBundleExtra("RESULT_INFO")?.getString("RESULT_CODE").orEmpty()
                // GET_VERSION_INFO 응답: 동봉된 DATAWEDGE 버전으로 표시+판정
                val ver = intent.getBundleExtra("com.symbol.datawedge.api.RESULT_GET_VERSION_INFO")
                    ?.getString("DATAWEDGE")
                if (!ver.isNullOrBlank()) dwVersion = ver
                // 이 응답이 도달하면 DataWedge는 우리 IPC를 수신한다
                if (cmd.isNotBlank() || result.isNotBlank() || !ver.isNullOrBlank()) apiAlive = true
                // Example: COMMAND "com.symbol.datawedge.api.SET_CONFIG", id "setconfig", RESULT
                // "SUCCESS" and no code give "SET_CONFIG setconfig SUCCESS". When every part is
                // blank, lastResult keeps its previous value.
                val tag = listOf(cmd.substringAfterLast('.'), id, result, code)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                if (tag.isNotBlank()) {
                    lastResult = tag
                    Log.i(TAG, "DataWedge: $tag")
                }
            }
        }
}
