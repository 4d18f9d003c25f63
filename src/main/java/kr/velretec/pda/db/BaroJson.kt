/*
 * Converts between the server's JSON bodies and the app's model types, accepting several
 * alternative field names for most values. The private readers str, dbl, lng and bool try their
 * keys in order and use the first key that is present and not JSON null. Every parser is built on
 * these readers. Item data flows from parseItem through masterRows into parseItemPage, where one
 * master record becomes one row per pack barcode plus one row per plain barcode. parseLookup and
 * parseSearch reuse parseItem, and the object keeps no state, so its functions can be called in
 * any order.
 */
package kr.velretec.pda.db

import java.net.URLDecoder
import java.util.Locale

import kr.velretec.pda.model.GoodsInfo
import kr.velretec.pda.model.Line
import kr.velretec.pda.model.Session
import kr.velretec.pda.model.Supplier

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 서버 JSON ↔ 앱 모델 파서.
 * 필드명이 다소 달라도 관대하게 수용한다.
 */
object BaroJson {

    /**
     * Marks a synthetic key for goods that have no barcode; batchBody checks for it so such keys
     * are never sent as barcodes.
     */
    const val NO_BARCODE_PREFIX = "#"

    /** 바코드 없는 상품의 키: "#" + goodsId. */
    fun noBarcodeKey(goodsId: Int): String = "$NO_BARCODE_PREFIX$goodsId"

    /**
     * Any string starting with the prefix counts as synthetic, whatever follows it.
     */
    fun isNoBarcodeKey(code: String): Boolean = code.startsWith(NO_BARCODE_PREFIX)

    /**
     * The first key that exists wins even if its value is blank, so later aliases are not
     * consulted in that case; with no usable key the result is "".
     */
    private fun str(j: JSONObject, vararg keys: String): String {
        for (k in keys) if (j.has(k) && !j.isNull(k)) return j.optString(k, "").trim()
        return ""
    }
    /**
     * A present key whose value is not numeric, or is NaN, yields 0.0 and does not fall through to
     * the next alias.
     */
    private fun dbl(j: JSONObject, vararg keys: String): Double {
        for (k in keys) if (j.has(k) && !j.isNull(k)) {
            val v = j.optDouble(k, 0.0); return if (!v.isNaN()) v else 0.0
        }
        return 0.0
    }
    /**
     * Numbers are truncated toward zero and strings are parsed after trimming, e.g. " 42 " → 42
     * but "4.5" → null; null means absent or unparseable.
     */
    private fun lng(j: JSONObject, vararg keys: String): Long? {
        for (k in keys) if (j.has(k) && !j.isNull(k)) {
            val v = j.opt(k)
            return when (v) {
                is Number -> v.toLong()
                is String -> v.trim().toLongOrNull(); else -> null
            }
        }
        return null
    }
    /**
     * Nonzero numbers, "true" in any case, and "1" give true; any other string gives false, and
     * other value types give null.
     */
    private fun bool(j: JSONObject, vararg keys: String): Boolean? {
        for (k in keys) if (j.has(k) && !j.isNull(k)) {
            return when (val v = j.opt(k)) {
                is Boolean -> v; is Number -> v.toInt() != 0
                is String -> v.equals("true", true) || v == "1"; else -> null
            }
        }
        return null
    }

    /** 오류 본문 추출 — message > error > detail, 없으면 앞 200자. JSON이 아니면 HTML은 "", 그 외 앞 200자. */
    fun errorMessage(text: String): String {
        return try {
            val j = JSONObject(text)
            str(j, "message", "error", "detail").ifBlank { text.take(200) }
        } catch (_: Exception) {
            // Leading whitespace is ignored when detecting markup, so an HTML error page yields an
            // empty message instead of raw tags.
            if (text.trimStart().startsWith("<")) "" else text.take(200)
        }
    }

    /** error/code 필드 추출 — JSON이 아니면 빈 문자열. */
    fun errorCode(text: String): String =
        try { str(JSONObject(text), "error", "code") } catch (_: Exception) { "" }

    // ── pair ──────────────────────────────────────────────────────────────

    @Throws(JSONException::class)
    fun pairBody(code: String, deviceName: String, deviceId: String): String =
        JSONObject().put("code", code.trim()).put("deviceName", deviceName)
            .put("deviceId", deviceId).toString()

    /**
     * Result of a successful pairing: the access token and the store name, which may be empty.
     */
    data class PairResult(val token: String, val storeName: String)

    @Throws(JSONException::class)
    fun parsePair(text: String): PairResult {
        val j = JSONObject(text)
        val token = str(j, "token", "accessToken")
        // require throws IllegalArgumentException, not the declared JSONException, when no token
        // arrives.
        require(token.isNotBlank()) { "서버가 토큰을 주지 않았습니다" }
        return PairResult(token = token, storeName = str(j, "storeName", "store"))
    }

    // ── ping ──────────────────────────────────────────────────────────────

    data class PingResult(
        val ok: Boolean, val storeName: String, val serverTimeMs: Long?, val serverVersion: String,
    )

    /** ping 응답 → PingResult. JSON이 아니면 ok로 간주한다. */
    fun parsePing(text: String): PingResult {
        /**
         * A body that is not a JSON object, including an empty one, counts as a successful ping
         * with no details.
         */
        val j = try { JSONObject(text) } catch (_: Exception) {
            return PingResult(true, "", null, "")
        }
        /**
         * A numeric epoch value wins; otherwise a textual serverTime is parsed, and null results
         * when neither is usable.
         */
        val t = lng(j, "serverTimeMs", "nowMs") ?: parseLocalTime(str(j, "serverTime"))
        val ok = bool(j, "") ?: true
        return PingResult(
            ok = ok, storeName = str(j, "storeName", "store"), serverTimeMs = t,
            serverVersion = str(j, "appVersion", "version", "serverVersion"),
        )
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" 형식(앞 19자) → epoch ms. 비었거나 파싱 실패면 null. */
    fun parseLocalTime(s: String): Long? {
        // A blank input returns null without building a formatter.
        if (s.isBlank()) return null
        return try {
            // No time zone is set, so the text is read in the device's default zone; take(19)
            // drops any fractional seconds or offset, and non-lenient parsing makes out-of-range
            // fields fail to null.
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                .apply { isLenient = false }.parse(s.take(19))?.time
        } catch (_: Exception) { null }
    }

    // ── packs/barcodes → 멀티행 ───────────────────────────────────────────
    // 마스터 한 건이 바코드(낱개)와 packs(각 박스 barcode+qty)를 들고 온다.

    /** 2 이상 100000 미만의 정수만 박스용량으로 인정, 그 외는 1. */
    private fun packQtyOf(v: Double): Int =
        if (v >= 2.0 && v == kotlin.math.floor(v) && v < 100_000.0) v.toInt() else 1

    /** barcode→qty 팩 맵. qty≤1 또는 빈 barcode는 버린다. */
    private fun packsOf(j: JSONObject): Map<String, Int> {
        // LinkedHashMap keeps the server's pack order, which masterRows uses for its row order.
        val out = LinkedHashMap<String, Int>()
        // A record with no "packs" array simply has no packs.
        val arr = j.optJSONArray("packs") ?: return out
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val bc = str(o, "barcode")
            // qty is used, or unitQty when qty is absent; e.g. 12.0 → 12, while 12.5 or 1 map to 1
            // and are dropped below.
            val q = packQtyOf(dbl(o, "qty", "unitQty"))
            // A repeated pack barcode keeps its first position but takes the later quantity.
            if (bc.isNotBlank() && q > 1) out[bc] = q
        }
        return out
    }

    /** barcodes[](문자열 또는 {barcode}) + barcode 단일값 → 중복 없는 바코드 목록. 단일값이 맨 앞. */
    private fun barcodesOf(j: JSONObject): List<String> {
        // Collects plain barcodes in array order without duplicates.
        val out = mutableListOf<String>()
        j.optJSONArray("barcodes")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Elements that are neither strings nor objects become "" and are skipped.
                val v = when (val e = arr.opt(i)) {
                    is String -> e
                    is JSONObject -> str(e, "barcode")
                    else -> ""
                }.trim()
                if (v.isNotBlank() && !out.contains(v)) out.add(v)
            }
        }
        val single = str(j, "barcode")
        // The single barcode goes to the front unless the array already holds it, in which case it
        // keeps its array position.
        if (single.isNotBlank() && !out.contains(single)) out.add(0, single)
        return out
    }

    // ── items → GoodsInfo ─────────────────────────────────────────────────

    /**
     * 서버 item(JSON) → GoodsInfo 1건.
     * 필드: goodsId/itemId, name/itemName, spec/standard/size, origin, unit,
     *       buyPrice/purchasePrice/cost, salePrice/price/sellPrice, stock/stockQty,
     *       barcode(s), packs, supplierId/partnerId, supplierName/partnerName, active/enabled.
     * `key`는 스캔값이 있으면 그것, 없으면 첫 비-pack 바코드 → 그래도 없으면 "#goodsId".
     */
    fun parseItem(j: JSONObject, scanned: String? = null): GoodsInfo {
        // A missing id becomes 0, so an item with neither id nor barcode gets the key "#0".
        val id = (lng(j, "", "goodsId", "itemId") ?: 0L).toInt()
        val packs = packsOf(j)
        val codes = barcodesOf(j)
        // The first barcode that is not also a pack barcode; e.g. codes [P, A] with packs {P:12}
        // gives A.
        val firstRaw = codes.firstOrNull { it !in packs } ?: ""
        // A scanned value always wins, so a lookup row is keyed by exactly what was scanned.
        val key = when {
            !scanned.isNullOrBlank() -> scanned
            firstRaw.isBlank() -> noBarcodeKey(id)
            else -> firstRaw
        }
        val taxProbe = j.opt("") ?: j.opt("") ?: j.opt("taxable")
        // tax is 1 or 0 when a usable value is found, and -1 when none is, including when the
        // value is JSON null.
        val tax = when (taxProbe) {
            is Boolean -> if (taxProbe) 1 else 0
            is Number -> if (taxProbe.toInt() != 0) 1 else 0
            is String -> if (taxProbe == "" || taxProbe.equals("taxable", true) || taxProbe == "1" || taxProbe.equals("true", true)) 1 else 0
            else -> -1
        }
        // 규격 한 칸 합성: 규격(spec) + 원산지(origin), spec에 없는 단위(unit)는 뒤에 붙인다.
        val unitField = str(j, "unit")
        // Example: spec "500" with unit "g" gives "500g", while spec "500g" with unit "g" stays
        // "500g" because the unit is already contained.
        val merged = run {
            val base = listOf(str(j, "spec", "standard", "size"), str(j, "origin"))
                .filter { it.isNotBlank() }.joinToString("")
            if (unitField.isNotBlank() && unitField != "" && !base.contains(unitField)) {
                listOf(base, unitField).filter { it.isNotBlank() }.joinToString("")
            } else base
        }
        // salePrice is truncated to Int, and status is 0 only when active or enabled is explicitly
        // false; unitName and unitQty are neutral here and are overridden by masterRows and
        // parseLookup.
        return GoodsInfo(
            goodsCode = id,
            barcode = key,
            goodsBarcode = firstRaw,
            name = str(j, "name", "itemName"),
            spec = merged,
            buyPrice = dbl(j, "buyPrice", "purchasePrice", "cost"),
            salePrice = dbl(j, "salePrice", "price", "sellPrice").toInt(),
            stock = dbl(j, "stock", "stockQty"),
            tax = tax,
            supCode = (lng(j, "supplierId", "partnerId") ?: 0L).toInt(),
            supName = str(j, "supplierName", "partnerName"),
            status = if (bool(j, "active", "enabled") == false) 0 else 1,
            unitName = "",
            unitQty = 1,
        )
    }

    /**
     * 서버 item(JSON) → GoodsInfo 들: 박스 N행(박스 바코드 + 박스용량) + 바코드 M행.
     * 바코드가 하나도 없으면 낱개 1행.
     */
    fun masterRows(j: JSONObject): List<GoodsInfo> {
        // Packs and codes are read again because parseItem keeps only the first plain barcode.
        val base = parseItem(j)
        val packs = packsOf(j)
        val codes = barcodesOf(j)
        // The capacity is only a size hint; the list grows as needed.
        val rows = ArrayList<GoodsInfo>(codes.size + 1)
        // 박스 행: barcode=박스바코드, unitQty=박스용량.
        for ((bc, q) in packs) {
            // Pack rows keep goodsBarcode as the item's first plain barcode, so a pack row still
            // points to its single-unit code.
            rows.add(base.copy(barcode = bc, unitName = "", unitQty = q))
        }
        // 낱개/별칭 행: barcode=해당 코드.
        for (bc in codes) {
            // Skipping pack codes here prevents a barcode from appearing both as a pack row and as
            // a single-unit row.
            if (bc !in packs) rows.add(base.copy(barcode = bc))
        }
        // barcodes가 없으면 낱개 1행.
        if (codes.isEmpty()) rows.add(base)
        // Example: packs {P:12} and codes [A, P] give rows P×12 and A×1; with packs but no codes,
        // the pack rows are followed by one base row keyed "#id".
        return rows
    }

    /**
     * One parsed sync page. items may outnumber the server's records because of the multi-row
     * expansion, which is why itemCount is kept separately.
     */
    data class ItemPage(
        val items: List<GoodsInfo>,
        val page: Int,
        val pageSize: Int,
        val total: Int,            // -1 = 서버가 안 줌
        val hasMore: Boolean,
        val serverTime: String,
        val itemCount: Int = 0,     // 서버가 보낸 items[] 개수 (멀티행 전개 전)
        val nextAfterId: Long? = null,
    )

    /** items sync 한 페이지 → ItemPage. 비활성(active=false) 상품은 건너뛴다. */
    fun parseItemPage(text: String, page: Int, pageSize: Int): ItemPage {
        /**
         * A body that is not a JSON object throws JSONException to the caller.
         */
        val j = JSONObject(text)
        val arr = j.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<GoodsInfo>(arr.length() * 2)
        var maxGoodsId = 0L
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // Only an explicit active=false skips a record; an item with enabled=false is still
            // kept, with status 0.
            if (bool(obj, "active") == false) continue
            items.addAll(masterRows(obj))
            maxGoodsId = maxOf(maxGoodsId, lng(obj, "") ?: 0L)
        }
        // hasMore 판정: nextAfterId/nextPage > hasMore > total > 페이지 길이 순.
        val total = (lng(j, "total", "totalCount") ?: -1L).toInt()
        /**
         * The page and pageSize echoed by the server win over the requested values.
         */
        val resPage = (lng(j, "page") ?: page.toLong()).toInt()
        val resSize = (lng(j, "pageSize") ?: pageSize.toLong()).toInt()
        val nextAfterId = lng(j, "nextAfterId")
        val nextPage = lng(j, "nextPage")
        /**
         * If either cursor key is present, hasMore depends only on whether one of them holds a
         * usable number. Otherwise the hasMore flag is used, then total; e.g. page 2, size 100 and
         * total 250 gives 200 < 250, which is true. Failing both, a full page means more.
         */
        val hasMore = when {
            !j.has("nextAfterId") && !j.has("nextPage") ->
                bool(j, "hasMore") ?: when {
                    total >= 0 -> resPage.toLong() * resSize < total
                    else -> arr.length() >= resSize
                }
            else -> nextAfterId != null || nextPage != null
        }
        /**
         * When the server sends no nextAfterId, maxGoodsId is used if it is positive, and null
         * otherwise.
         */
        return ItemPage(
            items = items, page = resPage, pageSize = resSize, total = total,
            hasMore = hasMore, serverTime = str(j, "serverTime", "snapshotTime"),
            itemCount = arr.length(), nextAfterId = nextAfterId ?: maxGoodsId.takeIf { it > 0 },
        )
    }

    /**
     * lookup 응답 → GoodsInfo?. found=false이거나 상품 필드가 없으면 null.
     * {item: {...}, ...} 중첩형을 우선 읽고, 필드가 최상단 평면인 것도 수용한다.
     * 박스용량은 최상단 packQty/unitQty, 없으면 packs에서 matchedBarcode(또는 스캔값)로 찾는다.
     */
    fun parseLookup(text: String, scanned: String): GoodsInfo? {
        val j = JSONObject(text)
        // Only an explicit found=false short-circuits; a missing flag proceeds.
        if (bool(j, "found") == false) return null
        // 중첩(.item) > 평면 fallback.
        val item = j.optJSONObject("item") ?: j
        if (!item.has("name") && !item.has("") && !item.has("goodsId")) return null
        // Passing the scanned value makes it the row key.
        val goods = parseItem(item, scanned)
        // 최상단 매칭요약 우선(parseItem이 읽지 않음).
        val unitName = str(j, "unitName", "packName")
        // Top-level packQty or unitQty is trusted only in the nested form. Otherwise the pack map
        // is searched by matchedBarcode or the scanned value; e.g. packs {P:24} with a scan of P
        // gives 24, and an unknown code gives 1.
        val unitQty = when {
            item !== j && j.has("packQty") -> packQtyOf(dbl(j, "packQty"))
            item !== j && j.has("unitQty") -> packQtyOf(dbl(j, "unitQty"))
            else -> packsOf(item)[str(j, "matchedBarcode").ifBlank { scanned }] ?: 1
        }
        // The top-level unitName is applied even when it is blank, which clears any name on the
        // row.
        return goods.copy(unitName = unitName, unitQty = unitQty)
    }

    // ── search ────────────────────────────────────────────────────────────

    /** search 응답 본문 → 상품당 GoodsInfo 1건. `{"items":[...]}` 또는 최상위 배열 `[...]`. */
    fun parseSearch(text: String): List<GoodsInfo> {
        val t = text.trim()
        // Any body not starting with "[" must be a JSON object, or JSONException is thrown.
        val arr = if (t.startsWith("[")) JSONArray(t)
        else JSONObject(t).optJSONArray("items") ?: JSONArray()
        val out = ArrayList<GoodsInfo>(arr.length())
        for (i in 0 until arr.length()) {
            // Produces one row per product with no pack expansion, so unitQty stays 1; a
            // non-object element throws.
            out += parseItem(arr.getJSONObject(i))
        }
        return out
    }

    // ── suppliers ─────────────────────────────────────────────────────────

    /** {suppliers:[...]} 외에 최상위 순수 배열·stores/items fallback도 수용. 코드도 이름도 없는 행은 버린다. */
    fun parseSuppliers(text: String): List<Supplier> {
        val t = text.trim()
        val arr = when {
            t.startsWith("[") -> JSONArray(t)
            else -> JSONObject(t).let {
                // The array is looked up under suppliers, then stores, then items, and an empty
                // list results if none is present.
                it.optJSONArray("suppliers") ?: it.optJSONArray("stores")
                ?: it.optJSONArray("items") ?: JSONArray()
            }
        }
        val out = ArrayList<Supplier>(arr.length())
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i)
            // A missing code becomes 0 and is then judged by the filter below.
            out += Supplier(
                code = (lng(j, "", "supplierId", "code") ?: 0L).toInt(),
                name = str(j, "name"),
                callName = str(j, "callName", "alias", "shortName"),
            )
        }
        // A row survives only with a positive code or a non-blank name.
        return out.filter { it.code > 0 || it.name.isNotBlank() }
    }

    // ── supplier prices ───────────────────────────────────────────────────

    /** {prices:[...]} 또는 최상위 순수 배열 → goodsId별 매입가(양수만). */
    fun parseSupplierPrices(text: String): Map<Int, Double> {
        val t = text.trim()
        val arr = if (t.startsWith("[")) JSONArray(t)
        else JSONObject(t).optJSONArray("prices") ?: JSONArray()
        val out = HashMap<Int, Double>(arr.length())
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i)
            val gid = (lng(j, "goodsId", "") ?: 0L).toInt()
            // A missing or non-numeric buyPrice reads as 0.0 and is dropped below.
            val p = j.optDouble("buyPrice", 0.0)
            // For a repeated goodsId the last positive price wins.
            if (gid > 0 && p > 0.0) out[gid] = p
        }
        return out
    }

    // ── txn/batch ─────────────────────────────────────────────────────────

    /** 전송 배치 바디. 행은 id 순으로 정렬한다. */
    @Throws(JSONException::class)
    fun batchBody(
        key: String,
        session: Session,
        lines: List<Line>,
        tradeDay: String,
        deviceName: String,
    ): String {
        val arr = JSONArray()
        // Sorting by id gives a stable line order regardless of how the list was assembled.
        lines.sortedBy { it.id }.forEach { l ->
            val o = JSONObject()
            // 바코드 없는 상품의 키("#goodsId")는 바코드로 보내지 않는다.
            val noBarcodeKey = isNoBarcodeKey(l.barcode)
            // Synthetic "#goodsId" keys go out as an empty barcode, so the server must rely on
            // goodsId.
            o.put("barcode", if (noBarcodeKey) "" else l.barcode)
            // goodsId is omitted for non-positive codes instead of sending 0.
            if (l.goodsCode > 0) o.put("goodsId", l.goodsCode)
            // The name is sent only for master lines and is empty otherwise.
            o.put("name", if (l.isMaster) l.name else "")
            o.put("qty", l.qty)
            o.put("buyPrice", l.buyPrice)
            o.put("salePrice", l.salePrice)
            // unitQty is sent as at least 1, so a zero or negative value never reaches the server.
            o.put("unitQty", l.unitQty.coerceAtLeast(1))
            if (l.unitName.isNotBlank()) o.put("unitName", l.unitName)
            if (l.spec.contains("") || l.spec.contains("")) o.put("note", l.spec)
            arr.put(o)
        }
        // Session fields and the idempotency key wrap the lines, which batchKey builds as device,
        // session and attempt.
        return JSONObject()
            .put("key", key)
            .put("mode", session.mode)
            .put("supplierId", session.supCode)
            .put("supplierName", session.supName)
            .put("tradeDay", tradeDay)
            .put("deviceName", deviceName)
            .put("lines", arr)
            .toString()
    }

    /** 멱등키: `deviceId:sessionId:attempt`. */
    fun batchKey(deviceId: String, sessionId: Long, attempt: Int): String =
        "$deviceId:$sessionId:$attempt"

    /**
     * Parsed batch acknowledgement; inboxId falls back to 0 when absent.
     */
    data class BatchResult(val ok: Boolean, val duplicate: Boolean, val inboxId: Long, val message: String)

    /** batch 응답 본문. 중복은 duplicate 플래그 또는 received/status == "duplicate"로 온다. */
    @Throws(JSONException::class)
    fun parseBatch(text: String): BatchResult {
        val j = JSONObject(text)
        /**
         * Any of the three duplicate signals is enough.
         */
        val dup = bool(j, "duplicate") == true ||
                (str(j, "received") == "duplicate") || (str(j, "status") == "duplicate")
        val ok = bool(j, "") ?: true
        return BatchResult(
            ok = ok, duplicate = dup,
            inboxId = lng(j, "inboxId", "") ?: 0L,
            message = str(j, "message"),
        )
    }

    // ── version ───────────────────────────────────────────────────────────

    data class VersionInfo(
        val versionCode: Int, val versionName: String, val apkUrl: String, val notes: String,
    )

    /** 키는 versionCode/versionName/notes, apk/apkUrl/url(상대 경로 또는 전체 URL). */
    @Throws(JSONException::class)
    fun parseVersion(text: String, base: String): VersionInfo {
        val j = JSONObject(text.trimStart(*charArrayOf()).trim())
        /**
         * A missing versionCode becomes 0, which is also used as the fallback versionName.
         */
        val vc = (lng(j, "versionCode") ?: 0L).toInt()
        /**
         * With no URL field, the default file name is resolved against base.
         */
        var url = str(j, "apk", "apkUrl", "url").ifBlank { "app.apk" }
        // 상대 경로는 base 기준, "/"로 시작하면 base의 origin 기준.
        val b = if (base.endsWith("/")) base else "$base/"
        url = when {
            url.startsWith("http") -> url
            url.startsWith("/") -> origin(b) + url
            else -> b + url
        }
        return VersionInfo(vc, str(j, "versionName").ifBlank { vc.toString() }, url, str(j, "notes"))
    }

    /** URL에서 scheme://host[:port]만 추출. scheme이 없으면 입력을 그대로 돌려준다. */
    fun origin(url: String): String {
        val scheme = url.indexOf("://")
        if (scheme < 0) return url.trimEnd(*charArrayOf())
        val slash = url.indexOf('/', scheme + 3)
        return if (slash < 0) url else url.substring(0, slash)
    }

    // ── 페어링 QR (baropda://pair URI) ────────────────────────────────────
    // host는 필수, port/code/store는 선택. 값은 URL 디코드한다.
    // 스킴이 다르거나 host가 비면 null.

    data class PairQr(val host: String, val port: Int?, val code: String, val store: String = "")

    fun parsePairQr(raw: String): PairQr? {
        val t = raw.trim()
        /**
         * The scheme and path prefix match case-insensitively, and anything else is rejected as
         * null.
         */
        if (!t.startsWith("baropda://pair", ignoreCase = true)) return null
        /**
         * Without a "?" the query is empty, which leaves host blank and returns null.
         */
        val q = t.substringAfter('?', "")
        val m = q.split(*charArrayOf()).mapNotNull { kv ->
            val k = kv.substringBefore('=', "").trim()
            // Keys are lowercased, so HOST and host match, and a repeated key keeps its last
            // value; malformed percent escapes make URLDecoder throw IllegalArgumentException.
            if (k.isEmpty()) null
            else k.lowercase(Locale.ROOT) to URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8").trim()
        }.toMap()
        val host = m["host"] ?: ""
        if (host.isBlank()) return null
        /**
         * A port that is not an integer becomes null instead of failing the parse.
         */
        return PairQr(host, m["port"]?.toIntOrNull(), m["code"] ?: "", m["store"] ?: "")
    }
}
