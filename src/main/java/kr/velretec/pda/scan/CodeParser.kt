package kr.velretec.pda.scan

import java.net.URLDecoder

// QR / 바코드 스캔 문자열에서 GTIN 과 비-GTIN QR(URL-code / 자유배열QR) 을 추출한다.
// 목표: "같은 심볼의 반복 스캔은 동일 키, 다른 심볼은 다른 키" 가 되도록 GTIN 을 정규화한다.
object CodeParser {

    enum class Kind {
        // 숫자만으로 된 1D 바코드
        PLAIN,
        // GS1 Element String : "01" + 14자리 GTIN
        GS1_ELEMENT,
        // GS1 Digital Link URL : .../01/NNNN... 또는 .../gtin/NNNN...
        GS1_DIGITAL_LINK,
        // URL 안에 일반 EAN/UPC 코드 (1/2D 코드-In-QR) : ?gtin= / ?ean=
        URL_WITH_CODE,
        // 위와 다 아닌 QR. primary 가 없다.
        UNKNOWN_QR,
    }

    data class Parsed(
        val raw: String,
        val kind: Kind,
        // === 매핑 키. GTIN 이 있으면 정규화된 코드. 비-GTIN QR 은 null ===
        val primary: String?,
        // 후보 코드들 (우선순위순, primary 포함).
        val candidates: List<String>,
    ) {
        val isQr: Boolean get() = kind != Kind.PLAIN
    }

    private val symbologyPrefix = Regex("")
    // Digital Link: 경로(/01/ 또는 /gtin/ 뒤 8~14자리) 또는 쿼리 파라미터(?01= / &gtin= / ;ean= 등)
    private val dlPath = Regex("""(?:^|/)(?:01|gtin)/(\d{8,14})(?=[/?#;]|$)""", RegexOption.IGNORE_CASE)
    private val dlQuery = Regex("""[?&;](?:01|gtin|ean|ean13|barcode|bcode|code)=(\d{8,14})(?=[&#;]|$)""", RegexOption.IGNORE_CASE)
    private val hriGtin = Regex("")
    private val koreanEan = Regex("")

    private const val GS = '\u001D'

    fun parse(input: String): Parsed {
        val whole = input.trim()
        // 1) 심볼로지 접두 제거
        val s = whole.replace(symbologyPrefix, "").trim()
        val sNoGs = s.replace("", "")

        // 1) GS1 Element String : 01 + 14자리 + 가변 AI
        if (sNoGs.length >= 16 && sNoGs.startsWith("01")) {
            val g = sNoGs.substring(2, 16)
            if (g.all(Char::isDigit) && checkDigitOk(g)) {
                return gtinResult(input, Kind.GS1_ELEMENT, g)
            }
        }

        // 2) 순수 숫자 = 1D 바코드. 길이별로 GTIN 체계가 다르다.
        //    · 14자리 = GTIN-14 → 코드-In-QR 두 표기(앞의 0 유무)가 갈리므로 양쪽 매칭.
        //    · 그 외(UPC-A 12 / EAN-13 13 / EAN-8 8 …) = 단일 키.
        if (s.isNotEmpty() && s.all(Char::isDigit)) {
            if (s.length == 14) return gtinResult(input, Kind.PLAIN, s)
            return Parsed(input, Kind.PLAIN, s, listOf(s)) // 제로패딩 없이 단일 키
        }

        // 3) HRI 표기 GTIN
        hriGtin.find(s)?.let { return gtinResult(input, Kind.GS1_ELEMENT, it.groupValues[1]) }

        // 4) "01" + 14자리로 시작하는 GS1 요소열 (체크디짓 검사 없이)
        if (s.length >= 16 && s.startsWith("01")) {
            val g = s.substring(2, 16)
            if (g.all(Char::isDigit)) {
                return gtinResult(input, Kind.GS1_ELEMENT, g)
            }
        }

        // 5) URL (Digital Link 또는 code-In-QR)
        val decoded = try {
            URLDecoder.decode(s.replace("+", ""), "UTF-8")
        } catch (e: Exception) {
            s
        }
        dlPath.find(decoded)?.let { return gtinResult(input, Kind.GS1_DIGITAL_LINK, it.groupValues[1]) }
        dlQuery.find(decoded)?.let { return gtinResult(input, Kind.URL_WITH_CODE, it.groupValues[1]) }
        // 5b) URL 본문에 평문으로 들어간 코드 중 체크디짓이 맞는 첫 번째
        val embedded = koreanEan.findAll(decoded).map { it.groupValues[1] }
            .firstOrNull { checkDigitOk(it) }
        if (embedded != null) return Parsed(input, Kind.URL_WITH_CODE, embedded, listOf(embedded))

        // 6) 자유배열 QR — 불투명
        return Parsed(input, Kind.UNKNOWN_QR, null, emptyList())
    }

    // primary = candidates 의 첫 번째(앞의 0 을 뗀 표기 우선). candidates = 후보 코드(우선순).
    private fun gtinResult(raw: String, kind: Kind, gtinIn: String): Parsed {
        val g14 = gtinIn.padStart(14, '0')
        val cands = LinkedHashSet<String>()
        if (g14.startsWith("0")) cands.add(g14.substring(1)) // 앞의 0 제거본을 1순위로
        cands.add(g14)
        if (g14.startsWith("000000")) cands.add(g14.substring(6))
        if (g14.startsWith("00")) cands.add(g14.substring(2))
        cands.add(gtinIn) // 원래 입력 표기
        val list = cands.toList()
        return Parsed(raw, kind, list.first(), list)
    }

    fun checkDigitOk(code: String): Boolean {
        if (code.length < 8 || !code.all(Char::isDigit)) return false
        val body = code.dropLast(1)
        var sum = 0
        body.reversed().forEachIndexed { i, c -> sum += (c - '0') * (if (i % 2 == 0) 3 else 1) }
        val expected = (10 - sum % 10) % 10
        return expected == code.last() - '0'
    }

    // ===== 매핑 키 / 표시 유틸 =====
    //  · GTIN 있는 스캔 → "GTIN:" + primary  (표기와 무관하게 동일 심볼=동일 텍스트)
    //  · PLAIN → "CODE:" + 원문, 그 외 → 정규화 원문
    fun mapKey(p: Parsed): String = when {
        p.primary != null && p.kind != Kind.PLAIN -> "GTIN:" + p.primary
        p.kind == Kind.PLAIN -> "CODE:" + p.raw.trim()
        else -> {
            val r = p.raw.trim().replace(symbologyPrefix, "").substringBefore('#').substringBefore('?')
                .replaceFirst(Regex(""), "").lowercase().trimEnd(*charArrayOf())
            "" + r
        }
    }

    // 스캐너 입력처럼 보이는 문자열인지 판별.
    fun looksLikeScan(s: String): Boolean {
        if (s.length >= 6 && s.all(Char::isDigit)) return true       // 1D 바코드
        if (s.contains("://") || s.startsWith("", true)) return true // URL
        if (s.startsWith("]") || s.startsWith("(01)")) return true   // GS1
        return s.length >= 16                                        // 2D 페이로드
    }

    // 스캔 결과의 사람이 읽을 표시 텍스트.
    fun describe(p: Parsed): String = when (p.kind) {
        Kind.PLAIN -> p.raw
        Kind.GS1_ELEMENT, Kind.GS1_DIGITAL_LINK -> "" + p.primary
        Kind.URL_WITH_CODE -> "" + p.primary
        Kind.UNKNOWN_QR -> "" + p.raw.take(40) + if (p.raw.length > 40) "" else ""
    }
}
