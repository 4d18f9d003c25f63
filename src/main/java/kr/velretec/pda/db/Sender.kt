/*
 * Sends local sessions to the 바로장부 server one at a time and returns an Outcome summarising the
 * run. Before each send, the batch key and body are saved so that an interrupted send can be
 * repeated with exactly the same content. After a send, a per-supplier note records duplicates,
 * later edits and lines left behind. A Mutex makes sure only one send runs at once.
 */
package kr.velretec.pda.db

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kr.velretec.pda.Prefs
import kr.velretec.pda.model.Session
import kr.velretec.pda.util.dayIso

/**
 * 보낼 세션들을 바로장부 서버로 전송한다.
 */
object Sender {

    /**
     * Only sessions whose send returned at least one line count toward sent. If the third of five
     * sessions fails, remaining is 3, because it includes the failing session.
     */
    data class Outcome(
        val sent: Int,                        // 보낸 건수
        val lines: Int,                       // 보낸 줄 수 합
        val failed: String?,                  // null이면 전부 성공
        val remaining: Int,                   // 실패 시 아직 안 보낸 건수
        val notes: List<String> = emptyList(),// 거래처별 안내(중복/줄 변경/일부 남김)
        val already: Int = 0                  // OPEN 상태가 아니라 건너뛴 건수
    )

    // 한 번에 한 전송만
    private val oneAtATime = Mutex()

    /**
     * A ping that takes longer than 5000 ms, returns null, or throws counts as not ready.
     */
    suspend fun serverReady(): Boolean = try {
        withTimeoutOrNull(5000) { BaroApi.ping() } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * onProgress receives the index of the session about to be handled, and finally (size, size).
     * A session id with no stored session is skipped without counting.
     */
    suspend fun send(ids: List<Long>, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Outcome = oneAtATime.withLock {
        if (!serverReady()) {
            return Outcome(0, 0, "바로장부에 연결되지 않습니다 (Wi-Fi·바로장부 PC 확인)", ids.size)
        }
        val notes = ArrayList<String>()
        var sent = 0
        var lines = 0
        var already = 0
        ids.forEachIndexed { i, id ->
            onProgress(i, ids.size)
            val s = LocalDb.i.getSession(id) ?: return@forEachIndexed
            // OPEN이 아닌 세션은 보내지 않고 건너뛴 수로 센다
            if (s.status != "OPEN") { already++; return@forEachIndexed }
            try {
                // Once started, a send and its local bookkeeping run to the end even if the
                // caller is cancelled. Cancellation is rethrown separately so it is not
                // reported as a failed send.
                val n = withContext(NonCancellable) { sendOne(s, notes) }
                if (n > 0) {
                    sent++
                    lines += n
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return Outcome(sent, lines, e.message ?: e.toString(), ids.size - i, notes, already)
            }
        }
        onProgress(ids.size, ids.size)
        return Outcome(sent, lines, null, 0, notes, already)
    }

    /**
     * Returns the number of lines this session delivered, or 0 if the session was empty and
     * deleted.
     */
    private suspend fun sendOne(s: Session, notes: MutableList<String>): Int {
        val db = LocalDb.i
        // 저장된 이전 시도가 있으면 같은 키와 본문으로 다시 보낸다
        val prevKey = db.attemptKey(s.id)
        val prevBody = db.attemptBody(s.id)
        val prevIds = (s.tryLines ?: "").split(',').mapNotNull { it.trim().toLongOrNull() }
        // A retry needs all three values: the key, the body and the line ids. Otherwise the
        // leftover attempt is cleared further down.
        if (prevKey != null && prevBody != null && prevIds.isNotEmpty()) {
            val r = try {
                BaroApi.sendBatchBody(prevBody)
            } catch (e: BaroApi.RejectedException) {
                // 409는 결과 없이 이전 묶음으로 확정한다
                if (e.status != 409) {
                    db.clearSendAttempt(s.id)
                    throw Exception("${s.supName}: 바로장부가 받지 않았습니다 — ${e.message}")
                }
                // A 409 leaves r null, so the session is marked sent with inbox id 0 and gets the
                // "already received" note.
                null
            }
            // 이전 시도에 들어 있던 줄이 지금과 달라졌는지 본다
            val now = db.listLines(s.id).filter { it.id in prevIds }
            // Rebuilds the body with the old key from the current state of the same lines. Any
            // edit or deletion since the attempt makes it differ from the saved body.
            val changed = now.isEmpty() ||
                BaroJson.batchBody(prevKey, s, now, dayIso(s.createdAt), Prefs.deviceName) != prevBody
            // The returned count is reported as lines added after the snapshot that stay pending.
            val moved = db.markSent(s.id, 0, 0, prevIds, r?.inboxId ?: 0L)
            db.clearAttemptKey(s.id)
            if (r != null && !r.duplicate) {
                if (changed) {
                    notes.add(
                        "${s.supName}: 지난번 보내다 끊긴 내용 그대로 보냈습니다. " +
                            "그 뒤에 고친 내용은 바로장부 PDA 수신함에서 고쳐 주세요."
                    )
                }
            } else {
                notes.add(
                    "${s.supName}: 지난번 전송이 이미 바로장부에 들어가 있었습니다 (${prevIds.size}품목)." +
                        if (changed) " 그 뒤에 고친 내용은 들어가지 않았으니 바로장부 PDA 수신함에서 고쳐 주세요." else ""
                )
            }
            if (moved > 0) {
                notes.add("${s.supName}: 그 뒤에 넣은 ${moved}품목은 전송대기에 따로 남겼습니다 (다시 [전송]).")
            }
            // Counts the snapshot size, even if some of those lines were since deleted.
            return prevIds.size
        }
        // 본문이나 줄 목록이 없는 이전 시도는 지운다
        if (prevKey != null) db.clearSendAttempt(s.id)

        val lines = db.listLines(s.id)
        if (lines.isEmpty()) {
            // 줄이 없는 빈 세션은 지운다
            db.deleteSession(s.id)
            return 0
        }
        val snapshotIds = lines.map { it.id }
        val key = BaroJson.batchKey(Prefs.deviceId, s.id, db.nextAttemptNo(s.id))
        val body = BaroJson.batchBody(key, s, lines, dayIso(s.createdAt), Prefs.deviceName)
        // Saved before sending, so a crash or network error leaves a retryable attempt. Only a
        // rejection clears it.
        db.saveSendAttempt(s.id, key, snapshotIds, body)
        val r = try {
            BaroApi.sendBatchBody(body)
        } catch (e: BaroApi.RejectedException) {
            db.clearSendAttempt(s.id)
            throw Exception("${s.supName}: 바로장부가 받지 않았습니다 — ${e.message}")
        }

        val moved = db.markSent(s.id, 0, 0, snapshotIds, r.inboxId)
        db.clearAttemptKey(s.id)
        if (r.duplicate) {
            notes.add("${s.supName}: 이미 바로장부에 들어가 있던 묶음입니다 (두 번 들어가지 않았습니다).")
        }
        if (moved > 0) {
            notes.add("${s.supName}: 보내는 사이 들어온 ${moved}품목은 전송대기에 따로 남겼습니다.")
        }
        return lines.size
    }
}
