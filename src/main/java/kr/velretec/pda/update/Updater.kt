/*
 * Checks for an update against a base URL and downloads the apk into the app cache. It then opens
 * the system installer. Callers run check first, which returns Info only for a newer version code.
 * They pass that Info to download, and the returned File to install.
 */
package kr.velretec.pda.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velretec.pda.BuildConfig
import kr.velretec.pda.db.BaroJson

/** PC의 version.json으로 새 버전을 확인하고, apk를 받아 시스템 설치 화면을 띄운다. */
object Updater {

    data class Info(val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String)

    /** 최신 버전 정보를 본다. 더 새 버전이 있으면 Info, 없으면 null. */
    suspend fun check(baseUrl: String): Info? = withContext(Dispatchers.IO) {
        /**
         * Adding the trailing slash means a base given with or without it yields the same
         * version.json URL.
         */
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        val conn = URL(base + "version.json").openConnection() as HttpURLConnection
        conn.connectTimeout = 4000; conn.readTimeout = 6000; conn.useCaches = false
        try {
            // A 404 becomes a readable error that names the URL. Other failures surface from the
            // stream read or the parser.
            if (conn.responseCode == 404) throw Exception("바로장부 PC에 PDA 업데이트 파일이 없습니다 (${base}version.json)")
            val v = BaroJson.parseVersion(conn.inputStream.bufferedReader().readText(), base)
            val info = Info(v.versionCode, v.versionName, v.apkUrl, v.notes)
            // Only a strictly higher version code counts. An equal or lower code returns null.
            if (info.versionCode > BuildConfig.VERSION_CODE) info else null
        } finally { conn.disconnect() }
    }

    /** apk를 캐시로 받는다. 진행률 콜백(0~100). */
    suspend fun download(ctx: Context, info: Info, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Removes earlier downloads, so the folder keeps only the apk being fetched now.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "update-${info.versionCode}.apk")
        val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000; conn.readTimeout = 30000
        try {
            val total = conn.contentLength
            conn.inputStream.use { ins ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(65536); var done = 0L; var lastPct = -1
                    while (true) {
                        val n = ins.read(buf); if (n <= 0) break
                        fos.write(buf, 0, n); done += n
                        // Progress is reported only when the server sends a length, and only when
                        // the whole percent changes. For example, total 1,000,000 and done 65,536
                        // gives 6.
                        if (total > 0) { val pct = (done * 100 / total).toInt(); if (pct != lastPct) { lastPct = pct; onProgress(pct) } }
                    }
                }
            }
            out
        } finally { conn.disconnect() }
    }

    /** 설치 인텐트. FileProvider content URI로 시스템 설치 확인창을 띄운다. */
    fun install(ctx: Context, apk: File) {
        // The authority is the package name plus ".fileprovider". The read grant lets the
        // installer open the file, and NEW_TASK allows starting from a non-activity Context.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}
