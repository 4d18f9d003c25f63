package kr.velretec.pda.ui

import kr.velretec.pda.db.GoodsResolver
import kr.velretec.pda.model.GoodsInfo

/** 바코드 한 건 처리 — 로컬 조회 결과를 즉시 보여주고, 마스터 등록 상품만 서버에서 다시 조회해 갱신한다. */
internal suspend fun PurchaseActivity.onBarcodeJob(code: String) {
    val r = GoodsResolver.resolve(code)
    if (pendingBarcode != code) return                      // 그 사이 다른 바코드로 넘어감
    if (r.needsLink) { showUnknownQr(r); return }           // 연결이 필요한 코드 → 미등록 QR 처리
    showPending(r.goods?.barcode ?: r.fallbackBarcode!!, r.goods, r.error, r.parsed)
    val g = r.goods ?: return
    if (!g.fromMaster) return                               // 마스터 상품이 아니면 재조회 안 함
    val fresh = GoodsResolver.refresh(g.barcode) ?: return  // 등록 상품만 서버 재조회
    if (pendingBarcode != code || pending == null) return   // 그 사이 바코드가 바뀌었거나 대기 상품이 없어짐
    applyFresh(g, fresh)
}
