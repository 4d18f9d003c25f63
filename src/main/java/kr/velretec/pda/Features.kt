package kr.velretec.pda

/**
 * 기능 스위치. false 면 해당 기능을 끈다.
 */
object Features {
    /** 주문 요청 담기 */
    const val ORDER = false
    /** 재고내기 */
    const val STOCK_COUNT = false
    /** 현재 상품 정보 수정 */
    const val PRICE_EDIT = false
    /** 상품·거래처 라벨 인쇄 */
    const val LABEL = false
}
