/*
 * Counts resumed activities; a pause never drives the count below zero.
 */
package kr.velretec.pda

/** 앱이 포그라운드에 있는지 (재개된 액티비티 수로 판단) */
object AppState {
    @Volatile private var resumed = 0
    val inFront get() = resumed > 0
    fun onResumed() { resumed++ }
    fun onPaused() { if (resumed > 0) resumed-- }
}
