package ru.welleza.launcher.assistant

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.math.log10
import kotlin.math.sqrt
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener

/**
 * The Vosk microphone loop (the role of vosk-android's SpeechService) with a level meter.
 *
 * A thread reads 16-bit mono PCM from AudioRecord and feeds it to the recognizer; partial,
 * segment and final hypotheses reach the listener on the main thread. Every buffer also gives
 * [onLevel] (main thread): RMS in dBFS, the peak sample and a word on the signal quality.
 */
class MeasuredSpeechService(
    private val recognizer: Recognizer,
    private val sampleRate: Float,
    private val onLevel: (Float, Int, String) -> Unit,
) {
    private val ui = Handler(Looper.getMainLooper())
    private var preferred: AudioDeviceInfo? = null
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    /** stop(): the loop ends and the final result is delivered. */
    @Volatile private var stopping = false
    /** cancel(): the loop ends and nothing more is delivered. */
    @Volatile private var cancelled = false

    /**
     * Перечень микрофонов для журнала; [remoteMic] (audio-input.txt = "rc") — слушать микрофон
     * пульта, а не встроенный.
     */
    fun configureInput(context: Context, remoteMic: Boolean): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "inputs=? api=${Build.VERSION.SDK_INT}"
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS).toList()
        // A remote's microphone comes over Bluetooth or USB; the built-in and the telephony inputs
        // are not it.
        preferred = if (remoteMic) inputs.firstOrNull {
            it.type != AudioDeviceInfo.TYPE_BUILTIN_MIC && it.type != AudioDeviceInfo.TYPE_TELEPHONY
        } else null
        val list = inputs.joinToString(",") { "${it.type}:${it.productName}" }
        return "inputs=[$list] rc=$remoteMic chosen=${preferred?.productName ?: "default"}"
    }

    /** Открыть микрофон и начать распознавание; не открылся — исключение. */
    fun startListening(listener: RecognitionListener): Boolean {
        if (thread != null) return false
        val rate = sampleRate.toInt()
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minBuf > 0) { "no_input_format" }
        // A tenth of a second per read: 16000 samples/s * 2 bytes / 10 = 3200 bytes.
        val chunk = maxOf(rate / 10 * 2, minBuf)
        val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunk * 2)
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw IllegalStateException("mic_not_initialized")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) preferred?.let { rec.setPreferredDevice(it) }
        record = rec
        stopping = false
        cancelled = false
        rec.startRecording()
        thread = Thread { pump(rec, chunk, listener) }.also { it.start() }
        return true
    }

    private fun pump(rec: AudioRecord, chunk: Int, listener: RecognitionListener) {
        val buf = ByteArray(chunk)
        try {
            while (!stopping && !cancelled) {
                val n = rec.read(buf, 0, buf.size)
                if (n < 0) throw IllegalStateException("read_$n")
                if (n == 0) continue
                measure(buf, n)
                if (recognizer.acceptWaveForm(buf, n)) {
                    val text = recognizer.result
                    post { listener.onResult(text) }
                } else {
                    val text = recognizer.partialResult
                    post { listener.onPartialResult(text) }
                }
            }
            if (!cancelled) {
                val text = recognizer.finalResult
                post { listener.onFinalResult(text) }
            }
        } catch (e: Exception) {
            post { listener.onError(e) }
        }
    }

    /** Уровень куска: RMS в dBFS, пик и словесная оценка (тишина/норма/перегруз). */
    private fun measure(buf: ByteArray, n: Int) {
        var sum = 0.0
        var peak = 0
        var i = 0
        while (i + 1 < n) {
            // Little-endian 16-bit sample, as in VoskSpeechEngine.roughLevel.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()
            sum += s.toDouble() * s
            val a = if (s < 0) -s else s
            if (a > peak) peak = a
            i += 2
        }
        val samples = n / 2
        val rms = if (samples > 0) sqrt(sum / samples) else 0.0
        // Digital silence would be log10(0); -90 dBFS stands for it.
        val db = if (rms > 0) (20.0 * log10(rms / 32768.0)).toFloat() else -90f
        val quality = when {
            peak >= CLIP_PEAK -> "clipping"
            db < QUIET_DBFS -> "quiet"
            else -> "ok"
        }
        post { onLevel(db, peak, quality) }
    }

    private fun post(block: () -> Unit) {
        ui.post { if (!cancelled) block() }
    }

    /** Дослушать: цикл кончается, итог приходит в onFinalResult. */
    fun stop(): Boolean {
        if (thread == null) return false
        stopping = true
        joinLoop()
        return true
    }

    /** Прервать: больше никаких событий. */
    fun cancel(): Boolean {
        if (thread == null) return false
        cancelled = true
        ui.removeCallbacksAndMessages(null)
        joinLoop()
        return true
    }

    /** Освободить микрофон. */
    fun shutdown() {
        cancelled = true
        joinLoop()
        try { record?.release() } catch (_: Exception) {}
        record = null
    }

    private fun joinLoop() {
        val t = thread ?: return
        thread = null
        // A read returns within a chunk, so the loop notices the flag in about 100 ms.
        try { t.join(JOIN_MS) } catch (_: InterruptedException) {}
        try { record?.stop() } catch (_: Exception) {}
    }

    private companion object {
        const val JOIN_MS = 1_000L
        /** Пик выше этого — почти предел 16 бит, звук режется. */
        const val CLIP_PEAK = 32_000
        const val QUIET_DBFS = -55f
    }
}
