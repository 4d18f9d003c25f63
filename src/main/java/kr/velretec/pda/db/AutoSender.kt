/*
 * Runs one background polling loop that asks LocalDb for unsent scans older than the configured
 * age, hands their ids to Sender in a single call, and keeps a readable summary of the last
 * attempt.
 */
package kr.velretec.pda.db

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs

/**
 * 수신 후 N분이 지난 미전송 스캔을 서버로 자동 일괄 전송한다.
 *
 * 설계:
 *  - N은 Prefs.autoSendMinutes(분), 0이면 자동 전송 비활성.
 *  - 60초마다 1회 폴링하여 N분보다 오래된 전송 후보만 전송.
 *  - 전송이 실패하거나 예외가 나면 다음 폴링까지 5분을 기다린다.
 *
 * start()를 호출하면 백그라운드 코루틴이 한 번만 시작된다.
 */
object AutoSender {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards start so that later calls return without launching a second loop.
     */
    private var started = false

    /**
     * Stays empty until a pass finds candidates; it is written on the IO thread and read
     * elsewhere.
     */
    @Volatile
    var lastResult: String = ""
        private set

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // 첫 폴링은 30초 뒤에 시작
            delay(30_000)
            while (isActive) {
                var wait = 60_000L
                try {
                    val min = Prefs.autoSendMinutes
                    if (min > 0 && Prefs.isConfigured() && !Prefs.authLocked) {
                        // For 10 minutes, cutoff is now minus 600,000 ms, so only scans received
                        // before that qualify.
                        val cutoff = System.currentTimeMillis() - min * 60_000L
                        val ids = LocalDb.i.autoSendCandidates(cutoff)
                        if (ids.isNotEmpty()) {
                            val o = Sender.send(ids)
                            lastResult = if (o.failed == null) {
                                "자동 전송 ${o.sent}건"
                            } else {
                                "자동 전송 실패: ${o.failed}"
                            }
                            Log.i("BaroPDA", "auto send ${ids.size} → sent=${o.sent} failed=${o.failed}")
                            if (o.failed != null) wait = 5 * 60_000L // 실패 시 5분 백오프
                        }
                    }
                } catch (e: Exception) {
                    Log.w("BaroPDA", "auto send: ${e.message}")
                    // Errors are only logged, so the loop keeps running after the longer pause.
                    wait = 5 * 60_000L
                }
                delay(wait)
            }
        }
    }
}
