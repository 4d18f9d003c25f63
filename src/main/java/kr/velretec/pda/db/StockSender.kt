/*
 * Sends the local stock-count queue to LegacyPos as one sheet, one call at a time. It first checks
 * for a guard left by an earlier send whose result was never known, and settles it against the POS
 * line count. The guard is written once POS assigns the sheet number. After a successful send, the
 * sent rows and the guard are cleared. Any failure other than cancellation comes back as an
 * Outcome message, and the queue is kept.
 */
package kr.velretec.pda.db

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

// 실사 전송: LegacyPos로 전표를 보내고, 전표번호가 정해지면 try 가드 메타에 남긴다.
// 성공 시에만 로컬에서 삭제, 실패 시 큐 보존.
//
// try 가드: 전송 중 '(전표, 줄수, id들)'을 메타에 기록 → 결과 미확정으로 끊기면 다음 전송 때
// POS의 전표 적재 줄 수로 판정(완전→정리, 전부없음→가드만 지움, 부분→관리자 확인 안내).
object StockSender {

    // 진행 중 전표를 담은 try 가드 메타 키 (값 형식 "전표|줄수|id,id,...", 빈 문자열이면 없음).
    private const val TRY_KEY = "stock_try"

    // 전송이 겹쳐 같은 큐를 중복 전송하지 않도록 한 번에 하나만 실행한다.
    private val oneAtATime = Mutex()

    data class Outcome(val sheet: Int, val lines: Int, val failed: String?, val note: String? = null)

    suspend fun send(): Outcome {
        // The lock is taken before the try, so finally unlocks only a mutex this call actually
        // holds.
        oneAtATime.lock()
        try {
            if (!Sender.serverReady()) {
                return Outcome(0, 0, "POS 서버에 연결되지 않았습니다 (Wi-Fi·서버 확인)")
            }

        // 호출 쪽이 취소돼도 try 가드 판정·전송·정리가 끝까지 진행되도록 취소 불가 컨텍스트에서 실행한다.
        return withContext(NonCancellable) {

        // ── try 가드: 직전 시도가 결과 미확정으로 끊겼으면 먼저 POS 실제 상태 조사 ──
        var note: String? = null
        run {
            val g = LocalDb.i.getMeta(TRY_KEY).orEmpty()
            if (g.isNotBlank()) {
                val p = g.split('|')
                val trySheet = p.getOrNull(0)?.toIntOrNull() ?: 0
                val lines = p.getOrNull(1)?.toIntOrNull() ?: 0
                val tryIds = (p.getOrNull(2) ?: "").split(',').mapNotNull { it.toLongOrNull() }
                val cnt = if (trySheet > 0) LegacyPos.countStockSheet(trySheet) else 0
                // Example: guard "12|3|5,6,7" and POS count 3 deletes ids 5, 6 and 7; lines > 0
                // keeps an unparsed guard out of this branch.
                if (cnt == lines && lines > 0) {
                    // POS에 온전히 적재돼 있었음 → 큐만 정리하고 성공으로 마무리
                    LocalDb.i.deleteStock(tryIds)
                    note = "지난번 실사 전송(전표 ${trySheet}, ${lines}줄)이 이미 POS에 들어가 있었습니다."
                } else if (cnt == 0) {
                    // 적재 안 됨 → 가드만 지우고 이번에 새로 전송
                } else {
                    // 일부만 적재 → 강제 전송하면 POS에 중복됨. 사람이 처리.
                    throw IllegalStateException(
                        "지난 실사 전송이 POS에 일부만 있습니다 (전표 ${trySheet}). 관리자 확인이 필요합니다.")
                }
                // Reached only for complete or absent sheets; a partial sheet throws first, so its
                // guard stays and blocks every later send.
                LocalDb.i.setMeta(TRY_KEY, "")
            }
        }

        val all = LocalDb.i.listStockInOrder()
        if (all.isEmpty()) {
            // With a note, an empty queue means the earlier send finished, so no failure is
            // reported.
            return@withContext Outcome(0, 0, if (note != null) null else "전송할 상품이 없습니다", note)
        }
        val ids = all.map { it.id }

        // Only after success do we delete the items from the local DB
        // (so a failed send keeps them for retry).
        val sheet = LegacyPos.sendStockSheet(all) { s ->
            LocalDb.i.setMeta(TRY_KEY, "${s}|${all.size}|${ids.joinToString(",")}")
        }
        // Only the ids listed before sending are deleted, so rows queued meanwhile stay.
        LocalDb.i.deleteStock(ids)
        LocalDb.i.setMeta(TRY_KEY, "")
        Outcome(sheet, all.size, null, note)
        }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not turned into a failure Outcome.
            throw e
        } catch (e: Exception) {
            // 가드 조사 실패나 전송 실패는 실패 메시지로 돌려준다
            return Outcome(0, 0, e.message ?: e.toString())
        } finally {
            oneAtATime.unlock()
        }
    }
}
