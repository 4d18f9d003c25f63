/*
 * Turns a raw scan into product info, trying local data before the server. resolve checks the QR
 * map first, then the offline master, then the goods cache (only when the server is flagged down),
 * then a timed live lookup whose hits are saved to both local stores. link writes the QR map that
 * later resolve calls read first.
 */
package kr.velretec.pda.db

import android.util.Log
import kotlinx.coroutines.withTimeoutOrNull
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.scan.CodeParser
import java.util.concurrent.CancellationException

/**
 * 스캔 → 상품 해석 단일 진입점 (오프라인 우선 + 서버 조회 + QR 매핑/연결 대기).
 *
 * 1) QR 매핑 히트 → 매핑된 코드만 조회 대상으로 사용
 * 2) 조회 대상으로 오프라인 마스터 → (서버 불통 시) 상품 캐시 → (짧은 타임아웃) 서버 실시간
 * 3) 모두 미검출 → goods=null (기본 바코드도 없으면 needsLink=true)
 */
object GoodsResolver {

    /**
     * Adds the other 12/13-digit form of a code. For example, "123456789012" gives
     * ["123456789012", "0123456789012"]. A leading-zero 13-digit code also tries its 12-digit
     * tail.
     */
    private fun variants(code: String): List<String> {
        val out = mutableListOf(code)
        if (code.length == 12 && code.all { it.isDigit() }) out.add("0$code")
        if (code.length == 13 && code.startsWith("0")) out.add(code.substring(1))
        return out
    }

    data class Result(
        val parsed: CodeParser.Parsed,
        val goods: GoodsInfo?,         // non-null = 매칭됨
        val fallbackBarcode: String?,  // 매칭된 코드, 미매칭 시 기본 바코드
        val error: String?,            // 네트워크 오류 등
        val fromQrMap: Boolean,        // 연결 매핑으로 해석됨
    ) {
        /**
         * True only when nothing matched and neither the mapped code nor parsed.primary exists.
         */
        val needsLink get() = goods == null && fallbackBarcode == null
    }

    suspend fun resolve(raw: String): Result {
        val t0 = System.currentTimeMillis()
        val parsed = CodeParser.parse(raw)

        // 0) QR 매핑 최우선
        val mapped = LocalDb.i.getQrMap(CodeParser.mapKey(parsed))
        // A mapping hit replaces every parsed candidate, so the raw candidates are never looked
        // up.
        val tries = if (mapped != null) listOf(mapped) else parsed.candidates

        // 1) 오프라인 마스터 (12/13자리 변형 포함)
        for (cand in tries) {
            for (v in variants(cand)) {
                LocalDb.i.getMaster(v)?.let {
                    Log.i("BaroPDA", "lookup $cand master ${System.currentTimeMillis() - t0}ms")
                    // The barcode is reset to the candidate, not the variant that hit, so callers
                    // see the code that was tried.
                    return Result(parsed, it.copy(barcode = cand), cand, null, mapped != null)
                }
            }
        }

        var err: String? = null
        if (BaroApi.recentlyDown()) err = "서버 연결 안 됨 (오프라인)"

        // 2) 상품 캐시 (서버 불통 시)
        if (err != null) for (cand in tries) {
            LocalDb.i.getGoods(cand)?.let { return Result(parsed, it, cand, err, mapped != null) }
        }

        // 3) 서버 실시간 (서버 정상일 때만, 8초 제한)
        if (tries.isNotEmpty() && err == null) {
            try {
                for (cand in tries) {
                    // Each candidate gets its own 8-second limit, and a timeout yields null. With
                    // three candidates, the worst case is about 24 seconds.
                    val g = withTimeoutOrNull(8000) { BaroApi.findGoodsSmart(cand) }
                    if (g != null) {
                        LocalDb.i.putGoods(g)
                        LocalDb.i.putMaster(g)
                        Log.i("BaroPDA", "lookup $cand server ${System.currentTimeMillis() - t0}ms")
                        return Result(parsed, g, cand, null, mapped != null)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An exception ends the live loop early, and the cache then serves any remaining
                // match together with the error.
                err = e.message ?: e.toString()
                for (cand in tries) LocalDb.i.getGoods(cand)?.let {
                    return Result(parsed, it, cand, err, mapped != null)
                }
            }
        }

        val fb = tries.firstOrNull()
        Log.i("BaroPDA", "lookup $fb none ${System.currentTimeMillis() - t0}ms")
        return Result(parsed, null, mapped ?: parsed.primary, err, mapped != null)
    }

    /** 서버 1회 조회로 최신 상품정보 확보, 찾으면 로컬에 저장. */
    suspend fun refresh(code: String): GoodsInfo? {
        // No-barcode keys and a down server return null without a network call, and failures are
        // swallowed as null.
        if (BaroApi.recentlyDown() || BaroJson.isNoBarcodeKey(code)) return null
        return try {
            withTimeoutOrNull(6000) { BaroApi.findGoodsSmart(code) }?.also {
                LocalDb.i.putGoods(it)
                LocalDb.i.putMaster(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) { null }
    }

    /** QR↔상품 연결 저장. */
    fun link(p: CodeParser.Parsed, goods: GoodsInfo) {
        // A blank goodsBarcode falls back to barcode, so the map and the cached goods share one
        // code.
        val bc = goods.goodsBarcode.ifBlank { goods.barcode }
        LocalDb.i.putQrMap(CodeParser.mapKey(p), bc, goods.name, p.raw)
        LocalDb.i.putGoods(goods.copy(barcode = bc))
    }
}
