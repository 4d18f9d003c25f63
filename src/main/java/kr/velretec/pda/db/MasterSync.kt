/*
 * Refreshes the local master data in a background IO coroutine and exposes progress through
 * volatile fields and an optional listener. start resets the state, then streams rows from BaroApi
 * into LocalDb in batches between beginMasterLoad and finishMasterLoad. Supplier and store lists
 * are fetched afterwards, and each can fail on its own.
 */
package kr.velretec.pda.db

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kr.velretec.pda.Prefs

/**
 * 마스터파일 백그라운드 동기화.
 */
object MasterSync {
    @Volatile var running = false
        private set
    @Volatile var percent = 0
        private set
    @Volatile var lastError: String? = null
        private set
    /** UI가 상태 변화를 반영할 콜백. */
    @Volatile var listener: (() -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A masterAt of 0 means no recorded load; otherwise the default 6 hours allows 21,600,000 ms.
     */
    fun isStale(maxAgeHours: Int = 6): Boolean {
        val at = LocalDb.i.masterAt()
        return at == 0L || System.currentTimeMillis() - at > maxAgeHours * 3600_000L
    }

    fun start(force: Boolean = false) {
        // Returns silently if a sync is running, setup or auth blocks it, or the data is fresh and
        // force is false.
        if (running) return
        if (!Prefs.isConfigured() || Prefs.authLocked) return
        if (!force && !isStale()) return
        running = true
        percent = 0
        lastError = null
        listener?.invoke()
        scope.launch {
            val t0 = System.currentTimeMillis()
            try {
                LocalDb.i.beginMasterLoad()
                val n = BaroApi.downloadMaster({ rows -> LocalDb.i.loadMasterBatch(rows) }) { done, total ->
                    // 완료 전까지는 최대 99%로 표시
                    percent = if (total > 0) (done * 100 / total).coerceIn(0, 99) else 0
                    listener?.invoke()
                }
                LocalDb.i.finishMasterLoad(n)
                // 매입처·매장 목록(부차 데이터) — 실패해도 마스터는 그대로 둔다.
                try { LocalDb.i.putSuppliers(BaroApi.listSuppliers()) } catch (e: Exception) { Log.w("BaroPDA", "suppliers: ${e.message}") }
                try { LocalDb.i.putStores(BaroApi.listStores()) } catch (e: Exception) { Log.w("BaroPDA", "stores: ${e.message}") }
                Log.i("BaroPDA", "master downloaded $n rows in ${System.currentTimeMillis() - t0}ms")
            } catch (e: Exception) {
                // Falls back to toString when there is no message, so lastError is set after any
                // failure.
                lastError = e.message ?: e.toString()
                Log.w("BaroPDA", "master download failed: $lastError")
            } finally {
                // Runs after both success and failure, so percent 100 alone does not mean success;
                // check lastError.
                running = false
                percent = 100
                listener?.invoke()
            }
        }
    }
}
