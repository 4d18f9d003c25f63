/*
 * Test helpers: the ledger stand-in started once in-process on a free port, a fresh local
 * database for each test (LocalDb keeps one instance per process), pairing through BaroApi, and a
 * wait that runs the main looper while background work finishes.
 */
package kr.velretec.pda

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import kr.velretec.pda.db.BaroApi
import kr.velretec.pda.db.LocalDb
import ledger.LedgerServer
import org.robolectric.Shadows.shadowOf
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
