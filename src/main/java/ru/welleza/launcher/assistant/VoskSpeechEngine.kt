package ru.welleza.launcher.assistant

import android.app.ActivityManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import kotlin.math.log10
import kotlin.math.max
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import ru.welleza.launcher.log.DragonLog

/**
 * Offline recognition on-device through Vosk. Available only when an unpacked local model is present.
 *
 * onReady and streaming onLevel drive the transcript HUD, onResult({text}) dispatches the command,
 * onError returns a localized message.
 *
 * Vosk's RecognitionListener reports sentence/endpoint events. Commands wait for a settle after the
 * last segment; continuous (wake) mode delivers final results immediately.
 */
class VoskSpeechEngine(
    private val context: Context,
    private val log: DragonLog = DragonLog(context),
    private val continuous: Boolean = false,
    /** Диктовка для чужого окна: любые слова, без словаря команд. */
    private val diktovka: Boolean = false,
    /** Запись кончается по кнопке (zakonchitSeychas), а не по паузе. */
    private val konetsPoKnopke: Boolean = false,
) : SpeechEngine {

    /** Закончить запись сейчас: микрофон останавливается, услышанное приходит в onResult. */
    fun zakonchitSeychas() {
        if (answered || callback == null) return
        // The model is still loading: finish as soon as the service has taken the pre-buffer.
        if (service == null) { zakonchitPoslePuska = true; return }
        ui.removeCallbacks(settle)
        settle.run()
    }

    /** Отдать услышанное сразу, вместе с недоговорённым хвостом, не дожидаясь распознавателя. */
    fun otdatSeychas() {
        if (answered || callback == null) return
        if (hvost.isNotBlank()) collected.add(hvost)
        deliverCollected()
    }

    /** The key came while the model loaded; the service finishes right after it starts. */
    private var zakonchitPoslePuska = false
    /** The live partial of the segment in progress. */
    private var hvost = ""

    private val ui = Handler(Looper.getMainLooper())
    private val sessions = SessionGate()
    private var recognizer: Recognizer? = null
    private var service: MeasuredSpeechService? = null
    private var callback: SpeechEngine.Callback? = null

    // Persisted settle/early-commit timings, reloaded on every listen().
    private var tuning = VoiceTuning.load(context)
    /** Vosk endpoint segments of the current utterance, accumulated until the silence settles. */
    private val collected = mutableListOf<String>()
    private var answered = false

    // Ring-buffer pre-recording. While the model is still loading, a separate AudioRecord captures
    // the audio into a circular buffer; it is fed to the recognizer once the service starts.
    // Ring = 16kHz * 2B * 30s.
    private var preRecorder: AudioRecord? = null
    @Volatile private var prebuffering = false
    @Volatile private var preWritten = 0L
    private val preRing = ByteArray(PREBUFFER_MAX_BYTES)

    /** The process-wide shared model. */
    private var model: Model?
        get() = shared
        set(value) { shared = value }

    /**
     * The service is stopped first so the recognizer can emit its final result; the grace delay
     * lets onFinalResult add the last segment before the collected text is delivered.
     */
    private val settle = Runnable { service?.stop() ; ui.postDelayed({ deliverCollected() }, FINISH_GRACE_MS) }

    /**
     * A hard cap on how long we keep the microphone. A recognizer that fails to deliver its final
     * result would otherwise hold the mic indefinitely. Past this we force-finish and deliver
     * whatever was heard.
     */
    private val forceFinish = Runnable {
        log.event("vosk_limit_reached", ok = true)
        service?.stop()
        ui.postDelayed({ deliverCollected() }, FINISH_GRACE_MS)
    }

    /** The model lives in the app's external files dir; valid only if acoustic model data is present. */
    private fun modelDir(): File? {
        val root = context.getExternalFilesDir(null) ?: return null
        val dir = File(root, MODEL_DIR)
        return if (File(dir, "am").isDirectory || File(dir, "graph").isDirectory) dir else null
    }

    override fun isAvailable(): Boolean = modelDir() != null

    override fun listen(callback: SpeechEngine.Callback) {
        // The teardown runs before begin(), so the attempt issued below comes after the cancel.
        stop() // drop any previous session before seating the new one
        val attempt = sessions.begin()
        answered = false
        zakonchitPoslePuska = false
        this.callback = callback
        tuning = VoiceTuning.load(context)

        val dir = modelDir()
        if (dir == null) {
            callback.onError(ERROR_NO_MODEL, "Офлайн-распознавание не установлено")
            return
        }
        if (model == null) {
            // Start the rolling pre-buffer while the model loads.
            startPrebuffer(callback, attempt)
            // Load the shared model on a background thread, then start the service on the main thread.
            Thread {
                val loaded = try { loadShared(dir) } catch (e: Exception) {
                    log.event("vosk_model_failed", ok = false, e.javaClass.simpleName); null
                }
                ui.post {
                    // The load may finish after stop() or a newer listen(); a stale attempt is
                    // dropped, though loadShared has already stored the model in the shared slot.
                    if (!sessions.accepts(attempt)) return@post
                    if (loaded == null) {
                        // No service will take the pre-buffer over, so its microphone is let go here.
                        stopPrebuffer()
                        callback.onError(ERROR_NO_MODEL, "Офлайн-распознавание не читается")
                    } else {
                        model = loaded
                        startService(callback, attempt)
                    }
                }
            }.start()
        } else {
            startService(callback, attempt)
        }
    }

    /**
     * Captures audio into the ring buffer while the model loads and posts a rough level to the
     * meter. The captured audio is fed to the recognizer when the service starts, so a command
     * spoken right after the cue is not lost.
     */
    private fun startPrebuffer(callback: SpeechEngine.Callback, attempt: Long) {
        // Continuous mode only loads the model; no audio is captured until the service starts.
        if (continuous) return  // continuous listening skips the pre-buffer
        try {
            preWritten = 0
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE.toInt(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBuf <= 0) return
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE.toInt(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 2)
            // Without an initialized recorder there is no pre-buffer; listen() still continues and
            // the model still loads.
            if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return }
            preRecorder = rec
            prebuffering = true
            rec.startRecording()
            // Report ready once capture has actually started.
            ui.post { if (sessions.accepts(attempt)) callback.onReady() }
            log.event("vosk_prebuffer_start", ok = true)
            Thread {
                val buf = ByteArray(minBuf)
                var lastLvl = 0L
                while (prebuffering) {
                    val n = try { rec.read(buf, 0, buf.size) } catch (_: Exception) { -1 }
                    // A read error or an empty read ends the capture thread; the recorder is still
                    // released by stopPrebuffer.
                    if (n <= 0) break
                    // The same lock as the snapshot in stopPrebuffer, so the ring and preWritten
                    // are always read together.
                    synchronized(preRing) {
                        for (i in 0 until n) {
                            // preWritten counts every byte ever captured, so the slot is that
                            // total modulo the ring size; once past 960,000 bytes (30 s at 32,000
                            // B/s) new audio overwrites the oldest.
                            preRing[((preWritten + i) % preRing.size).toInt()] = buf[i]
                        }
                        preWritten += n
                    }
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastLvl >= PREBUFFER_LEVEL_MS) {
                        lastLvl = now
                        val level = roughLevel(buf, n)
                        ui.post { if (sessions.accepts(attempt)) callback.onLevel(level) }
                    }
                }
            }.start()
        } catch (e: Exception) {
            log.event("vosk_prebuffer_start", ok = false, e.javaClass.simpleName)
            prebuffering = false; preRecorder = null
        }
    }

    /** Cheap peak level of 16-bit PCM mapped to the assistant panel's -2..10 band. */
    private fun roughLevel(buf: ByteArray, n: Int): Float {
        var peak = 0
        var i = 0
        while (i + 1 < n) {
            // Little-endian sample: the low byte is masked so its sign does not spread into the
            // high bits, and toShort restores the sign of the 16-bit value.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt()
            // As an Int, -(-32768) is 32768 and does not overflow.
            val a = if (s < 0) -s else s
            if (a > peak) peak = a
            i += 2
        }
        // A silent buffer would make log10(0) negative infinity, so it maps straight to the bottom
        // of the band.
        if (peak <= 0) return -2f
        val db = 20.0 * log10(peak / 32768.0) // 0 dBFS = full scale
        // -60 dBFS maps to -2 and -20 dBFS to 10, clamped at both ends; -40 dBFS gives 0.5 * 12 -
        // 2 = 4.
        return ((((db + 60.0) / 40.0).coerceIn(0.0, 1.0) * 12.0) - 2.0).toFloat()
    }

    /** Stop the pre-buffer, releasing the AudioRecord BEFORE the real recorder is created. Returns
     *  what was captured in capture order (empty if nothing). */
    private fun stopPrebuffer(): ByteArray {
        // Clearing the flag first lets the capture loop exit before its recorder is stopped and
        // released.
        prebuffering = false
        val rec = preRecorder
        preRecorder = null
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        return synchronized(preRing) {
            val total = preWritten
            // Resetting the count makes the next pre-buffer start writing at index 0.
            preWritten = 0
            when {
                total <= 0 -> ByteArray(0)
                // Before any wrap the bytes already sit in capture order from index 0.
                total <= preRing.size -> preRing.copyOfRange(0, total.toInt())
                else -> {
                    // After a wrap the oldest byte sits where the next write would go: with
                    // 1,000,000 bytes written, start is 40,000, so 40,000..959,999 is copied first
                    // and then 0..39,999, leaving only the last 30 s.
                    val start = (total % preRing.size).toInt()
                    val out = ByteArray(preRing.size)
                    System.arraycopy(preRing, start, out, 0, preRing.size - start)
                    System.arraycopy(preRing, 0, out, preRing.size - start, start)
                    out
                }
            }
        }
    }

    /** Starts the Vosk microphone loop with a fresh recognizer for this session. */
    private fun startService(callback: SpeechEngine.Callback, attempt: Long) {
        val model = this.model ?: return
        try {
            stopService()
            // A fresh recognizer per listen() keeps sessions independent. Audio captured by the
            // pre-buffer is fed to it first.
            val prewarmed = stopPrebuffer()
            val rec = makeRecognizer(model)
            if (prewarmed.isNotEmpty()) {
                try {
                    // The captured audio reaches the recognizer before any live audio, so the
                    // words keep their spoken order.
                    rec.acceptWaveForm(prewarmed, prewarmed.size)
                    // 16 kHz mono 16-bit is 32 bytes per millisecond, so 32,000 bytes logs as
                    // 1000ms.
                    log.event("vosk_prebuffer_fed", ok = true, "${prewarmed.size / 32}ms")
                } catch (e: Exception) {
                    log.event("vosk_prebuffer_fed", ok = false, e.javaClass.simpleName)
                }
            }
            recognizer = rec
            var ready = false
            var lastLevelLog = 0L
            // Live level -> the assistant panel's recording bars. The periodic metric below tells a
            // captured-but-unrecognized command apart from a microphone path that gives no audio.
            val svc = MeasuredSpeechService(rec, SAMPLE_RATE) { db, peak, quality ->
                if (sessions.accepts(attempt)) {
                    // The pre-buffer may already have posted onReady, so the callback can receive
                    // onReady twice in one session.
                    if (!ready) { ready = true; callback.onReady(); log.event("vosk_audio_ready", ok = true, "attempt=$attempt $quality") }
                    // -60..-20 dBFS -> 0..1 so quiet-but-present speech visibly moves the meter.
                    callback.onLevel(((db + 60f) / 40f).coerceIn(0f, 1f) * 12f - 2f)
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastLevelLog >= 1000L) {
                        lastLevelLog = now
                        log.event("vosk_audio_level", ok = true, "attempt=$attempt dbfs=${db.toInt()} peak=$peak $quality")
                    }
                }
            }
            service = svc
            // An "audio-input.txt" file containing "rc" in the external files dir selects the
            // alternative input source.
            val remoteMic = try {
                // Only a readable file whose trimmed text is exactly "rc" enables it; a missing
                // file or a read error means false.
                context.getExternalFilesDir(null)?.let { File(it, "audio-input.txt") }
                    ?.takeIf { it.isFile }?.readText()?.trim() == "rc"
            } catch (_: Exception) { false }
            log.event("vosk_input_inventory", ok = true, svc.configureInput(context, remoteMic))
            // Reset before the listener starts, so its events begin from an empty utterance.
            answered = false
            collected.clear()
            hvost = ""
            // Incremented before startListening; if it throws, the catch calls stopService, which
            // decrements it again, so the count stays balanced for releaseModelIfIdle.
            activeListeners++
            svc.startListening(Listener(callback, attempt))
            if (zakonchitPoslePuska) { zakonchitPoslePuska = false; ui.post(settle) }
            log.event("vosk_listen_start", ok = true)
            // Any earlier limit is removed so only one force-finish is ever pending.
            ui.removeCallbacks(forceFinish)
            // Continuous listening has no command to finish, so the hard limit applies only to
            // single commands.
            if (!continuous) ui.postDelayed(forceFinish, HARD_LIMIT_MS)
        } catch (e: Exception) {
            stopService()
            log.event("vosk_start_failed", ok = false, e.javaClass.simpleName)
            callback.onError(ERROR_START, "Не удалось открыть микрофон")
        }
    }

    /** Word-constrained recognizer. Falls back to the full grammar if the vocabulary can't be built
     *  or the recognizer rejects it. */
    private fun makeRecognizer(m: Model): Recognizer {
        // Dictation takes any words, so the command vocabulary would only get in the way.
        if (diktovka) return Recognizer(m, SAMPLE_RATE)
        // Devices below the memory threshold get a shorter vocabulary.
        val roomy = roomyForVocabulary(context)
        val json = try {
            if (roomy) VoskVocabulary.build(context) else VoskVocabulary.build(context, SMALL_DEVICE_WORDS)
        } catch (e: Exception) { null }
        if (json != null) {
            try {
                val r = Recognizer(m, SAMPLE_RATE, json)
                val mode = if (roomy) "" else "short "
                // Entries are counted by commas, so a list of three words logs words=3.
                log.event("vosk_vocabulary", ok = true, "${mode}words=${json.count { it == ',' } + 1}")
                return r
            } catch (e: Exception) {
                log.event("vosk_vocabulary", ok = false, e.javaClass.simpleName)
            }
        }
        // Plain recognizer with no word constraint, used when the vocabulary could not be built or
        // was rejected.
        return Recognizer(m, SAMPLE_RATE)
    }

    private fun deliverCollected() {
        // settle, forceFinish and onFinalResult can all lead here; only the first delivers, the
        // rest return.
        if (answered) return
        answered = true
        ui.removeCallbacks(forceFinish)
        val text = collected.joinToString(" ").trim()
        // The callback is captured before stop() clears it.
        val cb = callback
        // The mic and recognizer are released before the callback runs, so the callback can call
        // listen() again.
        stop()
        if (cb == null) return
        if (text.isBlank()) {
            cb.onError(ERROR_SILENCE, "Не расслышал, повтори")
            return
        }
        log.event("vosk_heard", ok = true)
        cb.onEndOfSpeech()
        cb.onResult(listOf(text))
    }

    /**
     * A null, blank or unparsable hypothesis yields an empty string, which every caller treats as
     * nothing heard.
     */
    private fun extract(json: String?, key: String): String = try {
        if (json.isNullOrBlank()) "" else JSONObject(json).optString(key, "").trim()
    } catch (_: Exception) { "" }

    override fun stop() {
        // Release the pre-buffer recorder first.
        stopPrebuffer()
        // Cancelling the session invalidates UI callbacks accepted before teardown.
        sessions.cancel()
        ui.removeCallbacksAndMessages(null)
        // Marks the session answered so a late delivery or error path does nothing.
        answered = true
        callback = null
        stopService()
    }

    private fun stopService() {
        val svc = service
        service = null
        var safe = true
        // Clamped at zero, so a repeated stop can never drive the count negative.
        if (svc != null) activeListeners = max(0, activeListeners - 1)
        if (svc != null) {
            // When cancel throws, safe turns false and the recognizer is dropped without being
            // closed.
            try { svc.cancel() } catch (e: Exception) { log.event("vosk_stop_failed", ok = false, e.javaClass.simpleName); safe = false }
            try { svc.shutdown() } catch (_: Exception) {}
        }
        // The recognizer is closed only after a clean cancel.
        if (safe) try { recognizer?.close() } catch (_: Exception) {}
        recognizer = null
    }

    override fun release() {
        stop()
        ui.removeCallbacksAndMessages(null)
        callback = null
    }

    private inner class Listener(
        private val cb: SpeechEngine.Callback,
        private val attempt: Long,
    ) : RecognitionListener {

        /** The last partial; only the same words count as a repeat. */
        private var lastPartial = ""
        // Whether the early-commit settle is armed, so it is logged once per utterance.
        private var earlyArmed = false

        /**
         * Each changed partial re-arms the settle: the short early-commit delay when the callback
         * accepts the partial as a complete command, otherwise the regular settle.
         */
        override fun onPartialResult(hypothesis: String?) {
            if (!sessions.accepts(attempt)) return
            val p = extract(hypothesis, "partial")
            hvost = p
            // The partial is recorded before the continuous check, so repeats are tracked in both
            // modes.
            if (p == lastPartial) return // ignore repeats
            lastPartial = p
            // An empty partial leaves any armed settle untouched.
            if (continuous || p.isEmpty()) return
            // An utterance is in progress — drop the silence timer so a pause between clauses
            // doesn't commit a fragment.
            ui.removeCallbacks(settle)
            // The callback sees the live partial tail together with the collected segments.
            val probe = (collected + p).joinToString(" ").trim()
            // The early commit applies only when the callback accepts the probe and a positive
            // earlyCommitMs is configured; otherwise the regular settle is armed.
            // Ending by key: a pause commits nothing, only the key does.
            if (cb.onPartial(probe) && !konetsPoKnopke && tuning.earlyCommitMs > 0) {
                if (!earlyArmed) log.event("vosk_early_commit", ok = true, probe)
                earlyArmed = true
                ui.postDelayed(settle, tuning.earlyCommitMs)
            } else if (!konetsPoKnopke) {
                earlyArmed = false
                ui.postDelayed(settle, tuning.settleMs)
            }
        }

        /** A sentence/endpoint segment finished. Commands wait for the settle; continuous
         *  listening hands the phrase over immediately. */
        override fun onResult(hypothesis: String?) {
            if (!sessions.accepts(attempt)) return
            val part = extract(hypothesis, "text")
            if (part.isBlank()) return
            if (continuous) {
                log.event("vosk_heard", ok = true)
                cb.onResult(listOf(part))
                return
            }
            collected.add(part)
            ui.removeCallbacks(settle)
            // Each finished segment restarts the silence window, so a command spoken in several
            // segments is joined rather than cut at the first one.
            hvost = ""
            if (!konetsPoKnopke) ui.postDelayed(settle, tuning.settleMs)
        }

        /** The stream's last phrase: delivers everything collected. */
        override fun onFinalResult(hypothesis: String?) {
            if (!sessions.accepts(attempt)) return
            val part = extract(hypothesis, "text")
            if (continuous) {
                // No collection in continuous mode: surface the phrase directly.
                if (part.isNotBlank()) cb.onResult(listOf(part))
                return
            }
            if (part.isNotBlank()) collected.add(part)
            ui.removeCallbacks(settle)
            // The final result delivers at once; the stop() inside removes any pending settle or
            // grace delivery.
            deliverCollected()
        }

        override fun onError(e: Exception?) {
            if (!sessions.accepts(attempt)) return
            if (answered) return
            answered = true
            ui.removeCallbacks(forceFinish)
            log.event("vosk_error", ok = false, e?.javaClass?.simpleName)
            // The service, recorder and recognizer are let go, as on a delivered result.
            stop()
            cb.onError(ERROR_START, "Офлайн-распознавание сбойнуло")
        }

        override fun onTimeout() {
            if (!sessions.accepts(attempt)) return
            if (answered) return
            answered = true
            ui.removeCallbacks(forceFinish)
            stop()
            cb.onError(ERROR_SILENCE, "Не расслышал, повтори")
        }
    }

    companion object {
        const val ERROR_NO_MODEL = "offline_no_model"
        const val ERROR_SILENCE = "offline_silence"
        const val ERROR_START = "offline_start"
        /** Directory under external-files-dir where the unpacked model lives. */
        const val MODEL_DIR = "vosk-model"
        private const val SAMPLE_RATE = 16000f
        /** Legacy settle, kept as the fallback constant. The live value comes from [VoiceTuning]. */
        @Deprecated("Superseded by VoiceTuning.settleMs")
        private const val SETTLE_MS_LEGACY = 1_500L
        /** Delay between stopping the service and delivering the collected text. */
        private const val FINISH_GRACE_MS = 1_500L
        /** Never keep the mic longer than this — see [forceFinish]. */
        private const val HARD_LIMIT_MS = 10_000L
        /** Ring buffer capacity in BYTES (16 kHz * 2 B * 30 s); constant RAM. */
        private const val PREBUFFER_MAX_BYTES = 16000 * 2 * 30
        /** How often the pre-buffer posts a level sample to the assistant panel's meter. */
        private const val PREBUFFER_LEVEL_MS = 200L

        /** Number of running recognition services. */
        @Volatile private var activeListeners = 0
        /** Model loaded once and shared across sessions; each session builds its own recognizer. */
        @Volatile private var shared: Model? = null
        /** Guards a single proactive warmup thread. */
        @Volatile private var warmingUp = false
        private val modelLock = Any()

        /** Full vocabulary only on devices with at least 2600 MB of total memory. */
        private fun roomyForVocabulary(context: Context): Boolean = try {
            // Any failure counts as a small device and selects the short vocabulary.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            (info.totalMem / 1024 / 1024) >= 2600L
        } catch (_: Exception) { false }

        /**
         * Whether the model is worth holding: not when the system reports low memory, otherwise
         * when total memory or currently available memory is large enough.
         */
        private fun enoughMemoryToKeepModel(context: Context): Boolean = try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
            val totalMb = info.totalMem / 1_048_576
            val availMb = info.availMem / 1_048_576
            // A low-memory report vetoes keeping the model even on a large device; otherwise
            // either threshold is enough.
            !info.lowMemory && (totalMb >= KEEP_MODEL_MIN_TOTAL_MB || availMb >= KEEP_MODEL_MIN_AVAIL_MB)
        } catch (_: Exception) { false }

        /** Drop the cached model only when no session is active. */
        fun releaseModelIfIdle(log: DragonLog): Boolean {
            val old = synchronized(modelLock) {
                // Checked under modelLock, so the model cannot be dropped between this check and a
                // concurrent loadShared.
                if (activeListeners > 0) return false
                shared.also { shared = null }
            } ?: return false
            // The model is closed outside the lock, so a slow close never blocks loadShared.
            try { old.close() } catch (_: Exception) {}
            log.event("vosk_model_released", ok = true, "low_memory")
            return true
        }

        /** Load the shared model in the background so the first listen is instant. Skipped on
         *  devices without enough memory to keep the model. */
        fun warmUp(context: Context, log: DragonLog) {
            // An unlocked pre-check; a race between warmUp and listen still loads a single model
            // because loadShared checks again under the lock.
            if (shared != null || warmingUp) return
            // Low-memory devices skip the proactive warmup and load once in the foreground.
            if (!enoughMemoryToKeepModel(context)) {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                val mi = ActivityManager.MemoryInfo()
                am?.getMemoryInfo(mi)
                log.event("vosk_model_warm", ok = true,
                    "skipped_low_memory total=${mi.totalMem / 1024 / 1024}MB avail=${mi.availMem / 1024 / 1024}MB")
                return
            }
            warmingUp = true
            Thread {
                val t = System.currentTimeMillis()
                try {
                    val dir = context.getExternalFilesDir(null)?.let { File(it, MODEL_DIR) }
                    if (dir != null && (File(dir, "am").isDirectory || File(dir, "graph").isDirectory)) {
                        // The warm result is the shared slot, so a later listen() picks it up.
                        loadShared(dir)
                        log.event("vosk_model_warm", ok = true, "${System.currentTimeMillis() - t}ms")
                    } else {
                        log.event("vosk_model_warm", ok = false, "no_model")
                    }
                } catch (e: Exception) {
                    log.event("vosk_model_warm", ok = false, e.javaClass.simpleName)
                } finally { warmingUp = false }
            }.start()
        }

        private fun loadShared(dir: File): Model = synchronized(modelLock) {
            // Every caller gets the same instance: whoever takes the lock first creates the model,
            // and later callers reuse it.
            shared ?: Model(dir.absolutePath).also { shared = it }
        }

        private const val KEEP_MODEL_MIN_TOTAL_MB = 2600L
        private const val KEEP_MODEL_MIN_AVAIL_MB = 350L

        /** Vocabulary word budget for devices below the memory threshold. */
        private const val SMALL_DEVICE_WORDS = 150
    }
}
