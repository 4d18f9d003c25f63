/*
 * Wraps every HTTP exchange with the velretec server on the PDA side: pairing, ping and clock
 * check, barcode lookup and search, paged master download, supplier, store and price lists, and
 * batch upload. Every public call funnels into the private call(), which builds the URL from Prefs
 * (or an explicit base), attaches the device id and, for authenticated calls, the stored token. It
 * turns HTTP status and I/O failures into the four exception types. It shares state through Prefs
 * (token, authLocked, martName) and through lastNetFailAt and lastQueryMs. pair() must succeed
 * before any authenticated call, because call() refuses to run while the token is blank or
 * authLocked is set.
 */
package kr.velretec.pda.db

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velretec.pda.Prefs
import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.model.Line
import kr.velretec.pda.model.Session
import kr.velretec.pda.model.Supplier

import org.json.JSONException

// 바로장부 서버 HTTP 클라이언트 (HttpURLConnection).
// 인증: 페어링(비인증 호출) 후 발급 토큰을 인증 호출의 `Authorization: Bearer <token>` 으로 붙인다.
//   일부 엔드포인트는 404 면 '빈 결과'로 받는다. gzip 응답은 푼다.
object BaroApi {

    private const val CONNECT_TIMEOUT = 5000   // 와이파이 안 됨 = 몇 초 안에 실패
    private const val READ_TIMEOUT = 20000

    // 예외 타입을 구분한다: 서버가 명시 거부(4xx)하면 그 사유를 그대로
    //   보여주고, 네트워크가 안 닿으면 NetException.
    class NetException(msg: String) : Exception(msg)                       // 오프라인/도달불가
    // code = 구조화 거부 사유(BaroJson.errorCode) — UI 가 이걸로 분기할 수 있다.
    class RejectedException(val status: Int, val code: String, msg: String) : Exception(msg)  // 401 외 4xx 등
    class AuthException(msg: String) : Exception(msg)                     // 미연동/인증 거절/페어링 실패
    // 5xx 서버 오류 — 네트워크 아님.
    class ServerException(val status: Int, msg: String) : Exception(msg)

    // 최근 호출의 실제 네트워크 왕복(ms). 응답을 받았을 때만 갱신(초기값 -1).
    @Volatile
    var lastQueryMs: Long = -1L

    // 마지막 네트워크 실패 시각(0 = 없음). recentlyDown() 은 실패 후 30초 동안 true.
    @Volatile var lastNetFailAt: Long = 0L

    /**
     * lastNetFailAt is set only in call()'s IOException handler and cleared by any received
     * response, a successful pair() or reset(); e.g. a failure stamped at t reports down until
     * t+29999 ms and not at t+30000.
     */
    fun recentlyDown(): Boolean =
        lastNetFailAt != 0L && System.currentTimeMillis() - lastNetFailAt < 30_000L

    fun reset() { lastNetFailAt = 0L }   // 오프라인 기록 해제

    fun baseUrl(host: String = Prefs.host, port: Int = Prefs.port): String {
        val h = host.trim().removePrefix("http://").removePrefix("https://").trimEnd('/')
        // 사용자가 host 에 이미 포트까지 넣었으면(192.168.0.3:8080) 포트 중복 안 붙임
        return if (h.contains(':')) "http://$h" else "http://$h:$port"
    }

    private class Resp(val status: Int, val text: String)

    /**
     * A null stream yields an empty string, so error parsing still gets text; the gzip wrapper is
     * applied only when the response header says gzip, and use closes the stream either way.
     */
    private fun readAll(c: HttpURLConnection, ins: InputStream?): String {
        ins ?: return ""
        val s = if ("gzip".equals(c.contentEncoding, ignoreCase = true)) GZIPInputStream(ins) else ins
        return s.use { String(it.readBytes(), Charsets.UTF_8) }
    }

    // REST 호출. auth=true 면 토큰을 Bearer 로 붙이고, 미연동/잠금이면 호출 전에 AuthException.
    // 401 = AuthException, 그 외 4xx = RejectedException, 5xx = ServerException,
    // 도달 실패/타임아웃 = NetException. 그 밖의 상태는 Resp 로 돌려준다.
    private fun call(method: String, path: String, body: String? = null, auth: Boolean = true,
                     base: String? = null, readTimeout: Int = READ_TIMEOUT): Resp {
        // These checks run before any connection is opened, so a blocked call neither touches the
        // network nor changes lastNetFailAt.
        if (auth) {
            if (Prefs.token.isBlank())
                throw AuthException("기기가 바로장부에 연결되지 않았습니다. 설정에서 연결 코드를 넣으세요")
            if (Prefs.authLocked)
                throw AuthException("바로장부에서 이 기기 연결이 끊겼습니다. 설정에서 연결 코드로 다시 연결하세요")
        }
        val url = (base ?: baseUrl()) + path
        val t0 = System.currentTimeMillis()
        // A malformed URL becomes a NetException here, outside the IOException handler below, so
        // it does not mark the network as recently down.
        val c: HttpURLConnection = try { URL(url).openConnection() as HttpURLConnection }
        catch (e: Exception) { throw NetException("주소가 올바르지 않습니다: $url") }
        try {
            c.requestMethod = method
            c.connectTimeout = CONNECT_TIMEOUT
            c.readTimeout = readTimeout
            c.useCaches = false
            // Redirects are not followed, so a 3xx reply falls through every status check and
            // reaches the caller as a plain Resp.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Accept-Encoding", "gzip")
            c.setRequestProperty("X-Device-Id", Prefs.deviceId)
            if (auth) c.setRequestProperty("Authorization", "Bearer ${Prefs.token}")
            // 바디는 미리 UTF-8 바이트로 만들어 고정 길이 스트리밍으로 보낸다.
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.setFixedLengthStreamingMode(bytes.size)
                // Writing the body sits inside the try, so a connection failure during the upload
                // is reported as a NetException like any other I/O failure.
                c.outputStream.use { it.write(bytes) }
            }
            val status = c.responseCode
            // Error statuses read errorStream so that BaroJson can still pull the server's code
            // and message out of the body.
            val ins = if (status >= 400) c.errorStream else c.inputStream
            val text = readAll(c, ins)
            lastNetFailAt = 0L    // 네트워크 도달 성공 → 오프라인 기록 해제
            // The elapsed time covers connect, upload and reading the whole body; it is recorded
            // only when a status was received.
            lastQueryMs = System.currentTimeMillis() - t0
            if (status == 401) {
                // Once set, authLocked makes every later authenticated call fail in the pre-check
                // above, until pair() clears it.
                if (auth) Prefs.authLocked = true   // 인증 호출이 거절되면 잠금. 페어링 시도(auth=false)는 잠그지 않음
                throw AuthException(BaroJson.errorMessage(text).ifBlank { "인증 실패" }
                    .let { "바로장부가 이 기기를 거절했습니다 ($it). 설정에서 연결 코드로 다시 연결하세요" })
            }
            // 4xx = 서버가 거절 사유(Code+Message)를 알려줌 → 명시적 예외.
            if (status in 400..499) {
                val code = BaroJson.errorCode(text)
                val msg = BaroJson.errorMessage(text).ifBlank { "요청 거절 ($status)" }
                throw RejectedException(status, code, msg)
            }
            // 5xx = 서버 오류(네트워크 아님).
            // 300(리다이렉트 미추적 등)은 범위 밖이라 그대로 호출자가 처리.
            if (status >= 500) {
                throw ServerException(status, "바로장부 오류 ($status): " + BaroJson.errorMessage(text))
            }
            return Resp(status, text)
        } catch (e: IOException) {
            lastNetFailAt = System.currentTimeMillis()   // 오프라인 기록 시작
            // 도달불가. SocketTimeoutException(응답 없음)과 그 밖의 실패(연결 안 됨)를 구분한다.
            val cause = if (e is SocketTimeoutException) "응답 없음" else "연결 안 됨"
            throw NetException("바로장부에 $cause (${(base ?: baseUrl()).removePrefix("http://")}) — Wi-Fi·바로장부 PC 확인")
        } finally { c.disconnect() }
    }

    /**
     * URLEncoder does form encoding, which turns spaces into '+'; replacing them gives path-safe
     * %20, while a literal '+' was already escaped to %2B, so "a b+c" becomes "a%20b%2Bc".
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ── 페어링 (비인증 호출). 실패 사유를 사람이 알아듣게 메시지로. ──
    suspend fun pair(host: String, port: Int, code: String, deviceName: String): String =
        withContext(Dispatchers.IO) {
            // Pairing targets the host and port passed in, not the saved ones, so a new address
            // can be tried before it is stored.
            val base = baseUrl(host, port)
            val r = try {
                // auth=false 로 호출(그래야 401 여도 authLocked 로 안 잠근다).
                call("POST", "/api/hht/pair",
                     BaroJson.pairBody(code, deviceName, Prefs.deviceId), auth = false, base = base)
            } catch (e: RejectedException) {
                // 404 는 '이 주소에 PDA 창구 없음' — 그 외(404 wrong_code 포함)는 바로장부 본문 메시지 그대로.
                val msg = if (e.status == 404 && e.code != "wrong_code")
                    "이 주소에서 바로장부 PDA 창구를 찾지 못했습니다 (바로장부 버전·주소 확인)"
                else e.message ?: "연결 번호를 확인하세요"
                // Only RejectedException is rewritten; a 401 arrives already as AuthException
                // (without locking), and NetException or ServerException propagate unchanged.
                throw AuthException(msg)
            }
            val p = BaroJson.parsePair(r.text)
            // The new token is stored and the lock cleared together, which is what lets
            // authenticated calls pass call()'s pre-check from now on.
            Prefs.token = p.token
            Prefs.authLocked = false
            if (p.storeName.isNotBlank()) Prefs.martName = p.storeName
            lastNetFailAt = 0L
            p.storeName
        }

    // ── 핑 — 서버가 ok 를 돌려주면 true, 예외면 false. ──
    suspend fun ping(): Boolean = try { pingInfo().ok } catch (e: Exception) { false }

    // 핑 + 서버 시계/매장명/버전 (시계 어긋남 감지용).
    suspend fun pingInfo(): BaroJson.PingResult = withContext(Dispatchers.IO) {
        // readTimeout 5s(READ_TIMEOUT 아님).
        val p = BaroJson.parsePing(call("GET", "/api/hht/ping", readTimeout = 5000).text)
        // Every successful ping refreshes the saved store name when the server supplies one.
        if (p.storeName.isNotBlank()) Prefs.martName = p.storeName
        p
    }

    // 설정 '연결 테스트': 핑 + 매장명 + 서버 버전 + 서버↔PDA 시계 차이(분) + 왕복(ms) → 요약 문자열.
    suspend fun testConnection(): String {
        val t0 = System.currentTimeMillis()
        // This duration also includes parsing and dispatcher switching, so it can differ from
        // lastQueryMs.
        val p = pingInfo()
        val ms = System.currentTimeMillis() - t0
        val sb = StringBuilder("바로장부 연결됨 (${ms}ms)")
        if (p.storeName.isNotBlank()) sb.append("\n매장: ").append(p.storeName)
        if (p.serverVersion.isNotBlank()) sb.append("\n바로장부 ").append(p.serverVersion)
        // Example: a device 7 minutes ahead gives 420000/60000 = 7 and a warning; integer division
        // truncates toward zero, so a gap of 4 min 59 s gives 4 and no warning.
        val skew = p.serverTimeMs?.let { (System.currentTimeMillis() - it) / 60000 }
        // 5분 이상 어긋나면 경고.
        if (skew != null && kotlin.math.abs(skew) >= 5)
            sb.append("\n⚠ 기기 시계가 PC와 ${kotlin.math.abs(skew)}분 다릅니다")
        return sb.toString()
    }

    // 시계 차이(분)만 별도로. 서버 시각이 없으면 null.
    suspend fun clockSkewMinutes(): Long? =
        pingInfo().serverTimeMs?.let { (System.currentTimeMillis() - it) / 60000 }

    // ── 바코드 → 단품. 404 면 null(미등록). ──
    suspend fun findGoods(barcode: String): GoodsInfo? = withContext(Dispatchers.IO) {
        // Only a 404 means "not registered"; any other rejection is rethrown to the caller.
        try { BaroJson.parseLookup(call("GET", "/api/hht/items/by-barcode/" + enc(barcode)).text, barcode) }
        catch (e: RejectedException) { if (e.status == 404) null else throw e }
    }

    // 12자리 숫자는 앞에 0을 붙여, 0으로 시작하는 13자리는 0을 떼어 한 번 더 찾는다.
    //   찾으면 스캔한 코드를 바코드로 돌려준다. 예외 처리는 findGoods와 같다.
    suspend fun findGoodsSmart(code: String): GoodsInfo? {
        // A code that BaroJson.isNoBarcodeKey accepts returns null without any request.
        if (BaroJson.isNoBarcodeKey(code)) return null
        findGoods(code)?.let { return it }
        // Example: a 12-digit "880123456789" is retried as "0880123456789"; at most two requests
        // are made, and the returned item carries the scanned code as its barcode.
        if (code.length == 12 && code.all { it.isDigit() })
            findGoods("0$code")?.let { return it.copy(barcode = code) }
        if (code.length == 13 && code.startsWith("0"))
            findGoods(code.substring(1))?.let { return it.copy(barcode = code) }
        return null
    }

    // ── 상품 검색. 전부 숫자인 6자리 이상은 바코드로 보고 정확 조회(findGoodsSmart).
    //    그 외는 서버 검색(limit=60).
    suspend fun searchGoods(q: String): List<GoodsInfo> {
        val t = q.trim()
        if (t.isEmpty()) return emptyList()
        // 전부 숫자 6자리 이상 = 바코드 → 정확 조회(여기선 단일 결과)
        if (t.all { it.isDigit() } && t.length >= 6) return listOfNotNull(findGoodsSmart(t))
        return withContext(Dispatchers.IO) {
            val r = call("GET", "/api/hht/items/search?limit=60&q=" + enc(t))
            BaroJson.parseSearch(r.text)
        }
    }

    // ── 품목 마스터 커서 다운로드. ──
    //    afterId 커서를 따라가며 페이지마다 onRows 로 전달.
    // 반환: 받은 행 수. 페이지마다 onProgress(받은 누적 itemCount, 전체) 호출.
    suspend fun downloadMaster(onRows: (List<GoodsInfo>) -> Unit, onProgress: (Int, Int) -> Unit): Int =
        withContext(Dispatchers.IO) {
            val pageSize = 5000
            var after = 0L
            var rows = 0
            var itemCount = 0          // 서버가 알려준 페이지별 itemCount 누적
            // 안전 가드: 비정상 응답(nextAfterId 미전진)에 무한루프 방지.
            repeat(1000) {
                // Each page gets a 60 s read timeout, and afterId carries the cursor from the
                // previous page.
                val r = call("GET", "/api/hht/items?afterId=$after&pageSize=$pageSize", readTimeout = 60000)
                val p = BaroJson.parseItemPage(r.text, 0, pageSize)
                if (p.items.isNotEmpty()) onRows(p.items)
                rows += p.items.size
                // rows counts the items actually parsed, while itemCount sums the server's own
                // per-page count used for progress.
                itemCount += p.itemCount
                // 진행률 분모 = total. 서버가 total 을 안 주면 itemCount+1 로 근사.
                onProgress(itemCount, if (p.total > 0) p.total else itemCount + 1)
                val next = p.nextAfterId
                // The loop stops on the last page, on an empty page, on a missing cursor, or on a
                // cursor that does not move forward.
                if (!p.hasMore || p.itemCount == 0 || next == null || next <= after) return@withContext rows
                after = next
            }
            // Reached only after 1000 pages (up to 5,000,000 rows), and it returns the count
            // without raising an error.
            rows
        }

    // ── 공급처 목록. ──
    suspend fun listSuppliers(): List<Supplier> = withContext(Dispatchers.IO) {
        // Unlike listStores, a 404 here is not softened and surfaces as a RejectedException.
        BaroJson.parseSuppliers(call("GET", "/api/hht/suppliers").text)
    }
    // 공급처 단가 — 404 → 빈 맵.
    suspend fun supplierPrices(supplierId: Int): Map<Int, Double> = withContext(Dispatchers.IO) {
        // Supplier prices and sale prices share one parser, keyed by the same Int ids.
        try { BaroJson.parseSupplierPrices(call("GET", "/api/hht/prices?supplierId=$supplierId").text) }
        catch (e: RejectedException) { if (e.status == 404) emptyMap() else throw e }
    }
    // 거래처 판매단가(kind=sale) — 404 → 빈 맵.
    suspend fun storePrices(storeId: Int): Map<Int, Double> = withContext(Dispatchers.IO) {
        // The same prices endpoint is selected by partnerId with kind=sale instead of supplierId.
        try { BaroJson.parseSupplierPrices(call("GET", "/api/hht/prices?partnerId=$storeId&kind=sale").text) }
        catch (e: RejectedException) { if (e.status == 404) emptyMap() else throw e }
    }

    // ── 매장 목록 — /api/hht/stores. 404 → 빈 목록. ──
    suspend fun listStores(): List<Supplier> = withContext(Dispatchers.IO) {
        // Stores come back as Supplier objects through the supplier parser.
        try { BaroJson.parseSuppliers(call("GET", "/api/hht/stores").text) }
        catch (e: RejectedException) { if (e.status == 404) emptyList() else throw e }
    }

    // ── 배치 전송 — 세션과 라인으로 바디를 만들어 sendBatchBody 로 보낸다. 빈 라인 목록은 거부. ──
    @Throws(JSONException::class)
    suspend fun sendBatch(key: String, session: Session, lines: List<Line>,
                          tradeDay: String): BaroJson.BatchResult {
        // require throws IllegalArgumentException before any body is built or request sent.
        require(lines.isNotEmpty()) { "전송할 상품이 없습니다" }
        // The device name is taken from Prefs at send time and written into the body.
        return sendBatchBody(BaroJson.batchBody(key, session, lines, tradeDay, Prefs.deviceName))
    }

    // 호출자가 만든 바디를 재조립 없이 그대로 전송.
    suspend fun sendBatchBody(body: String): BaroJson.BatchResult = withContext(Dispatchers.IO) {
        // 큰 바디 → readTimeout 30s.
        val r = call("POST", "/api/hht/batches", body, readTimeout = 30000)
        // An HTTP 2xx reply is still checked for its own ok flag, because the server can refuse a
        // batch without an error status.
        val res = BaroJson.parseBatch(r.text)
        // 응답이 ok 가 아니면 status=200, code="not_ok" 인 RejectedException 으로 올린다.
        if (!res.ok) throw RejectedException(200, "not_ok",
            res.message.ifBlank { "바로장부가 받지 않았습니다" })
        res
    }

    // ── 업데이트 위치: 설정값이 비어 있으면 바로장부의 /hht/. ──
    fun updateBase(): String = Prefs.updateUrl.ifBlank { baseUrl() + "/hht/" }
}
