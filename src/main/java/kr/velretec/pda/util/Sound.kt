/*
 * Short feedback sounds for scans and sends: one tone per kind of event, so a user with eyes on
 * the goods hears what happened. mode speaks the entry mode's word through Voice and falls back to
 * a tone when no voice is ready.
 */
package kr.velretec.pda.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import kr.velretec.pda.model.modeLabelOf

object Sound {
    private var gen: ToneGenerator? = null

    private fun tone(type: Int, ms: Int) {
        try {
            val g = gen ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90).also { gen = it }
            g.startTone(type, ms)
        } catch (_: Exception) {}   // 소리 장치가 없으면 조용히 넘어간다
    }

    fun success(ctx: Context) = tone(ToneGenerator.TONE_PROP_ACK, 300)
    fun error(ctx: Context) = tone(ToneGenerator.TONE_SUP_ERROR, 400)
    fun found(ctx: Context) = tone(ToneGenerator.TONE_PROP_BEEP, 120)
    fun unit(ctx: Context) = tone(ToneGenerator.TONE_PROP_BEEP2, 250)
    fun same(ctx: Context) = tone(ToneGenerator.TONE_SUP_CONFIRM, 200)
    fun newItem(ctx: Context) = tone(ToneGenerator.TONE_PROP_NACK, 300)
    fun added(ctx: Context) = tone(ToneGenerator.TONE_PROP_PROMPT, 150)

    /** 모드 이름(매입·반품·매출…)을 말한다. */
    fun mode(ctx: Context, mode: String) {
        if (!Voice.say(modeLabelOf(mode))) tone(ToneGenerator.TONE_PROP_BEEP, 120)
    }
}
