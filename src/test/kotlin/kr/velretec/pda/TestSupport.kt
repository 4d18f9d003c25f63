/*
 * Test helpers: the ledger stand-in started once in-process on a free port, a fresh local
 * database for each test (LocalDb keeps one instance per process), pairing through BaroApi, and a
 * wait that runs the main looper while background work finishes.
 */
package kr.velretec.pda

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.LocalDb
import ledger.LedgerServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

object Ledger {
    const val CODE = "246810"
    val server: LedgerServer by lazy { LedgerServer(File("stubs/ledger/ledger-data.json")).start() }
}

/** 이전 테스트의 DB 대신 이 테스트 앱의 새 DB를 쓰게 한다. */
fun freshDb() {
    val inst = LocalDb::class.java.getDeclaredField("inst").apply { isAccessible = true }
    (inst.get(null) as LocalDb?)?.close()
    inst.set(null, null)
    LocalDb.init(RuntimeEnvironment.getApplication())
}

/** 스탠드인 서버에 연결(페어링)하고 설정을 그쪽으로 맞춘다. */
fun pairWithLedger() {
    Prefs.host = "127.0.0.1"
    Prefs.port = Ledger.server.port
    BaroApi.reset()
    runBlocking { BaroApi.pair("127.0.0.1", Ledger.server.port, Ledger.CODE, "test") }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** 메인 루퍼를 돌리며 cond 가 참이 될 때까지 기다린다. */
fun idleUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

// UI helpers shared by the screen tests
internal inline fun <reified T : Activity> start(i: Intent? = null): T = Robolectric.buildActivity(T::class.java, i).setup().get()
internal fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
internal fun AlertDialog.msg() = findViewById<TextView>(android.R.id.message)!!.text.toString()
internal fun AlertDialog.ok() { getButton(BUTTON_POSITIVE).performClick(); idle() }
internal fun <T : View> Activity.v(id: Int): T = findViewById(id)!!
internal fun Activity.text(id: Int) = v<TextView>(id).text.toString()
internal fun Activity.click(id: Int) { v<View>(id).performClick(); idle() }
/** Types key by key, then Done. */
internal fun Activity.type(id: Int, s: String) = v<EditText>(id).run { s.forEach { append("$it") }; onEditorAction(EditorInfo.IME_ACTION_DONE) }
internal fun Activity.rows(id: Int) = v<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 480, 2000) }
internal fun Activity.row(id: Int, i: Int) = rows(id).findViewHolderForAdapterPosition(i)!!.itemView
internal fun Activity.count(id: Int) = rows(id).adapter!!.itemCount
