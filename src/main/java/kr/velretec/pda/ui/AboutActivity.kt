/*
 * Shows the app version, the device, the product-master status and the database path. It has
 * buttons to go back or to open SettingsActivity with checkUpdate set to true.
 */
package kr.velretec.pda.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.velretec.pda.BuildConfig
import kr.velretec.pda.R
import kr.velretec.pda.databinding.ActivityAboutBinding
import kr.velretec.pda.db.LocalDb
import kr.velretec.pda.util.fmtDateTime
import kr.velretec.pda.util.num

class AboutActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        binding.tvAppVer.text = "${getString(R.string.app_name)}  Ver ${BuildConfig.VERSION_NAME}"
        binding.btnUpdate.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java).putExtra("checkUpdate", true))
        }
        // A masterAt of 0 means the product master was never downloaded. Otherwise the line shows
        // its formatted timestamp and row count.
        val masterAt = LocalDb.i.masterAt()
        binding.tvInfo.text = listOf(
            "버전: ${BuildConfig.VERSION_NAME} (빌드 ${BuildConfig.VERSION_CODE})",
            "기기: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            "상품마스터: " + if (masterAt == 0L) "아직 안 받음" else "${masterAt.fmtDateTime()} · ${LocalDb.i.masterCount().num()}개",
            "데이터 위치: ${getDatabasePath("baro_pda.db").absolutePath}"
        ).joinToString("\n")
    }
}
