package kr.velretec.pda.scan

import com.journeyapps.barcodescanner.CaptureActivity

// 카메라 스캔용 화면. 실제 1D/2D/QR 디코딩·스캔선은 CaptureActivity 가 처리한다.
class CameraScanActivity : CaptureActivity()
