package kr.velretec.pda

import android.os.Build
import kr.velretec.pda.db.MasterSync
import kr.velretec.pda.ui.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** About: version, device, master state, DB path, update button. */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    @Before fun setUp() = freshDb()

    @Test
    fun showsInfoAndOpensUpdateCheck() {
        val a = start<AboutActivity>()
        assertTrue(a.text(R.id.tvAppVer).endsWith("Ver 0.1.7"))
        assertEquals(listOf("버전: 0.1.7 (빌드 8)", "기기: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
            "상품마스터: 아직 안 받음", "데이터 위치: ${a.getDatabasePath("baro_pda.db").absolutePath}"), a.text(R.id.tvInfo).lines())
        a.click(R.id.btnUpdate)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name to true, i.component!!.className to i.getBooleanExtra("checkUpdate", false))
        pairWithLedger()
        MasterSync.start(force = true)
        idleUntil { !MasterSync.running }
        // master rows: one per barcode and pack barcode of active goods
        val line = start<AboutActivity>().text(R.id.tvInfo).lines()[2]
        assertTrue(line, Regex("상품마스터: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d · 15개").matches(line))
    }
}
