/*
 * Speaks a fixed set of Korean words as fast voice prompts that play in call order. After init
 * creates the engine, onInit selects Korean and starts prerender, which synthesizes each word to a
 * WAV file. Each finished file is parsed, trimmed and normalized by loadWav on exec and stored in
 * clips. say plays a cached clip through play on the same thread, so clips queue one after
 * another, and otherwise falls back to the engine. Until init runs and the clips arrive, say uses
 * the engine or returns false.
 */
package kr.velretec.pda.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 음성 안내 유틸.
 *
 * 핵심 전략 (3단계):
 * 1. [init] 에서 한국어 단어들을 사전 합성 → WAV 파일로 캐시디렉토리에 저장
 * 2. 파일을 메모리(ShortArray PCM)에 로딩 + 앞뒤 무음 자동 트림
 * 3. 말할 때: 캐시된 PCM 있으면 [exec]의 단일 스레드에서 AudioTrack 재생
 *    → tts.speak() 우회, 순서 보장
 *
 * 캐시가 없으면 TTS 엔진으로 직접 말함.
 */
object Voice : TextToSpeech.OnInitListener {
    // 사전 합성할 단어
    private val WORDS = listOf("매입", "반품", "매출", "매출 반품", "발주", "발주반품")

    // 캐시: word → (트림된 PCM, 샘플레이트)
    internal val clips = ConcurrentHashMap<String, Pair<ShortArray, Int>>()

    // 모든 say() 재생을 이 단일 스레드에서 직렬 실행 — 순서 보장
    internal val exec = Executors.newSingleThreadExecutor()

    private var tts: TextToSpeech? = null
    /**
     * Written by onInit and read by say on other threads; it gates the engine fallback.
     */
    @Volatile private var korean = false
    private var appCtx: Context? = null

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        // The context is refreshed on every call, but a second engine is never created; if
        // construction throws, tts stays null and say returns false unless a clip exists.
        if (tts != null) return
        try { tts = TextToSpeech(ctx.applicationContext, this) } catch (_: Exception) {}
    }

    override fun onInit(status: Int) {
        val t = tts ?: return
        if (status != TextToSpeech.SUCCESS) return
        korean = try {
            t.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE
        } catch (_: Exception) { false }
        // Without Korean, no voice settings or prerender happen, so clips stays empty.
        if (!korean) return
        try {
            t.setSpeechRate(1.35f)
            t.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
        } catch (_: Exception) {}
        prerender(t)
    }

    /** 1단계: 각 단어를 WAV 파일로 합성 → 메모리 로딩 → clips 맵 저장 */
    private fun prerender(t: TextToSpeech) {
        val ctx = appCtx ?: return
        val dir = File(ctx.cacheDir ?: return, "voice").also { it.mkdirs() }

        // 각 파일 합성 완료 시 메모리 캐시에도 저장
        t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) {
                // The utterance id is the word with a pre_ prefix, so removing it recovers both
                // the map key and the file name, e.g. pre_매입 gives 매입.
                val word = id?.removePrefix("pre_") ?: return
                // Loading runs on exec, the same single thread as playback, so it is ordered with
                // play and kept off the engine's callback.
                exec.execute {
                    loadWav(File(dir, "$word.wav"))?.let { clips[word] = it }
                }
            }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) {}
        })

        for (w in WORDS) {
            try {
                t.synthesizeToFile(w, Bundle(),
                    File(dir, "$w.wav"), "pre_$w")
            } catch (_: Exception) {}
        }
    }

    /**
     * WAV 파일 → (트림된 16-bit mono PCM [ShortArray], sampleRate)
     * 앞뒤 문턱(300/32767≈1%) 이하 무음을 잘라냄.
     */
    internal fun loadWav(f: File): Pair<ShortArray, Int>? {
        return try {
            val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            var sr = 22050; var ch = 1; var bps = 16
            var pcm: ShortArray? = null
            // Parsing starts at 12, past the RIFF header, and walks chunks as a 4-byte id followed
            // by a 4-byte little-endian size.
            var pos = 12
            while (pos + 8 <= b.limit()) {
                val id = ByteArray(4); b.position(pos); b.get(id)
                val name = String(id, Charsets.US_ASCII)
                val sz = b.getInt(pos + 4)
                when (name) {
                    "fmt " -> { ch = b.getShort(pos + 10).toInt(); sr = b.getInt(pos + 12); bps = b.getShort(pos + 22).toInt() }
                    "data" -> {
                        // The data size is clamped to the bytes actually present, then halved for
                        // 16-bit samples; a 1000-byte chunk with only 600 bytes in the file gives
                        // 300 samples.
                        val n = minOf(sz, b.limit() - pos - 8) / 2
                        val s = ShortArray(n)
                        b.position(pos + 8); b.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
                        pcm = s; break
                    }
                }
                // Chunks are padded to even length, so a size of 17 advances 8+17+1=26 bytes.
                pos += 8 + sz + (sz and 1)
            }
            val raw = pcm ?: return null
            // Only 16-bit mono is kept, matching the mono 16-bit format that play builds.
            if (bps != 16 || ch != 1 || raw.isEmpty()) return null
            // 무음 트리밍: 300/32767 ≈ 1%
            val th = 300
            var s = 0
            while (s < raw.size && kotlin.math.abs(raw[s].toInt()) < th) s++
            var e = raw.size - 1
            // The end scan never passes s; the copy then keeps sr/100 samples before s and up to
            // sr/50 after e, e.g. 220 and 441 at 22050 Hz, clamped to the array.
            while (e > s && kotlin.math.abs(raw[e].toInt()) < th) e--
            val g = Pair(raw.copyOfRange(maxOf(0, s - sr / 100), minOf(raw.size, e + sr / 50)), sr)
            // 트림된 구간 최대 진폭 -> 목표 피크(32000)까지 일정 배율로 증폭
            val peak = g.first.maxOf { kotlin.math.abs(it.toInt()) }.coerceAtLeast(1)
            // A peak of 8000 gives gain 4.0; the peak is at least 1, so the division never divides
            // by zero.
            val gain = (32000.0 / peak)
            for (i in g.first.indices) {
                // Clamping keeps the scaled value inside Short range before conversion.
                val v = (g.first[i] * gain).toInt().coerceIn(-32767, 32767)
                g.first[i] = v.toShort()
            }
            g
        } catch (_: Exception) { null }
    }

    /**
     * 단어 재생 요청.
     * - 캐시 있음: [exec] 단일 스레드에 배치 → 호출 스레드 빠짐, 순서 보장  ·  반환 true
     * - 캐시 없음: TTS fallback  ·  반환 TTS 결과
     */
    fun say(text: String): Boolean {
        val clip = clips[text]
        if (clip != null) {
            // Playback is queued, not run here, so say returns at once and words play in call
            // order.
            exec.execute { play(clip.first, clip.second) }
            return true
        }
        val t = tts ?: return false
        if (!korean) return false
        // QUEUE_FLUSH drops anything the engine is still saying.
        return try { t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "nongga") == TextToSpeech.SUCCESS } catch (_: Exception) { false }
    }

    /**
     * PCM 재생 (exec 단일 스레드에서만 호출).
     */
    private fun play(pcm: ShortArray, rate: Int) {
        try {
            // A static track sized to the clip's bytes, two per sample, holds the whole clip
            // before play starts.
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            t.write(pcm, 0, pcm.size)
            // The wait is samples*1000/rate plus 80 ms, e.g. 11025 samples at 22050 Hz wait 580
            // ms; blocking exec keeps the next clip from starting early.
            t.play()
            // 재생 길이만큼 대기 — 단일 스레드 직렬성 보장
            Thread.sleep(pcm.size * 1000L / rate + 80)
            // The track is released only after its sound has had time to finish.
            t.release()
        } catch (_: Exception) {}
    }
}
