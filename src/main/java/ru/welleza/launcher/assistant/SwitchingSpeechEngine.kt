/*
 * Picks an online or an offline speech engine for each listen call, and falls back to offline when
 * online fails or stays silent. listen cancels the previous session, loads the network-failure
 * marks, and starts offline at once when the mode file forces it, no online engine exists, there
 * is no validated internet, a bad-network window is open, or music is playing. Otherwise it wraps
 * the caller's callback in a Guard and starts online. Both the Guard and a silence timer can
 * switch to offline, raising the failure count and extending the window. Every delayed start
 * checks its SessionGate token, so stop or a new listen voids pending switches.
 */
package ru.welleza.launcher.assistant

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import ru.welleza.launcher.log.DragonLog

class SwitchingSpeechEngine(
    context: Context,
    private val log: DragonLog = DragonLog(context),
    private val appContext: Context = context.applicationContext,
    private val online: SpeechEngine = SystemSpeechEngine(context),
    private val offline: SpeechEngine = VoskSpeechEngine(context, log))
: SpeechEngine {

    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    /**
     * The engine that stop forwards to; cleared by stop.
     */
    private var active: SpeechEngine? = null
    private val sessions = SessionGate()
    /**
     * Every delayed start and the silence timer are posted here, so stop can drop them all with
     * removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    companion object {
        private const val PREFS = "dragon_speech"
        private const val KEY_BAD_UNTIL = "network_bad_until"
        private const val KEY_FAILURES = "network_failures"

        /** Файл ручного выбора распознавания: "google" / "vosk" / иначе "auto". */
        const val ENGINE_MODE_FILE = "engine-mode.txt"

        const val ERROR_SWITCHED = "speech_switched_offline"

        // Коды ошибок, при которых онлайн-движок считается сломанным и включается офлайн.
        private val BROKEN_ENGINE_CODES = setOf(
            "error_4", "error_5", "error_8", "error_10",
            "error_11", "error_12", "error_13", "server", "client", "busy",
        )

        /**
         * The online engine must send some callback within this time, or the session switches
         * offline.
         */
        private const val ONLINE_READY_MS = 3_000L

        // Пауза, чтобы онлайн-движок успел отпустить микрофон перед запуском офлайн-движка.
        private const val MIC_RELEASE_MS = 400L
        /**
         * A failure opens a 90,000 ms window; from the third consecutive failure it is 900,000 ms.
         */
        private const val NETWORK_BAD_MS = 90_000L
        private const val NETWORK_BAD_LONG_FACTOR = 10

        // Отметки сбоев сети общие для всего процесса и дублируются в SharedPreferences.
        @Volatile private var networkBadUntil = 0L
        @Volatile private var networkFailures = 0
        /**
         * Connectivity seen at the previous listen; starting true means the first call never
         * resets the marks.
         */
        @Volatile private var hadInternet = true
        @Volatile private var marksLoaded = false
    }

    /**
     * Available when either engine is.
     */
    override fun isAvailable(): Boolean = online.isAvailable() || offline.isAvailable()

    private fun prefs() = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadMarks() {
        if (marksLoaded) return
        // Set before reading, so a failed read is not retried and the marks keep their in-memory
        // values.
        marksLoaded = true
        try {
            prefs().run {
                networkBadUntil = getLong(KEY_BAD_UNTIL, 0L)
                networkFailures = getInt(KEY_FAILURES, 0)
            }
        } catch (_: Exception) {}
    }

    private fun saveMarks() {
        try { prefs().edit()
            .putLong(KEY_BAD_UNTIL, networkBadUntil)
            .putInt(KEY_FAILURES, networkFailures)
            .apply() } catch (_: Exception) {}
    }

    /**
     * Concurrent sessions are not kept: each call replaces the previous one.
     */
    override fun listen(callback: SpeechEngine.Callback) {
        // Without this, a delayed offline start from the old session could still fire.
        stop()
        loadMarks()
        val attempt = sessions.begin()
        val internet = hasInternet()
        // Marks are reset only on a transition from no internet to internet.
        if (internet && !hadInternet) {
            // Интернет вернулся — сбрасываем отметки сбоев.
            networkBadUntil = 0L; networkFailures = 0; saveMarks()
        }
        hadInternet = internet
        val mode = engineMode()
        val playing = isSomethingPlaying()
        // Order matters: "vosk" forces offline even with no online engine; "google" skips the
        // internet, bad-window and playing checks. For example, "google" with no internet gives
        // null, so online is used.
        val expectedOfflineReason = when {
            mode == "vosk" -> "forced"
            !online.isAvailable() -> "no_online_engine"
            mode == "google" -> null
            !internet -> "no_internet"
            System.currentTimeMillis() < networkBadUntil -> "network_bad"
            playing -> "playing"
            else -> null
        }
        // If offline is unavailable, the code falls through to online even when there is a reason.
        if (expectedOfflineReason != null && offline.isAvailable()) {
            log.event("speech_engine_offline", true, expectedOfflineReason)
            active = offline
            online.stop()
            // Если онлайн-движок есть, даём ему освободить микрофон.
            val micRelease = if (online.isAvailable()) MIC_RELEASE_MS else 0L
            // With no online engine nothing holds the microphone, so there is no delay.
            if (micRelease == 0L) offline.listen(callback)
            else ui.postDelayed({ if (sessions.accepts(attempt)) offline.listen(callback) }, micRelease)
            return
        }
        active = online

        val guard = Guard(callback, attempt)
        online.listen(guard)
        // Silence timer: it fires only if the session is current and the Guard has seen no
        // callback.
        ui.postDelayed({
            if (sessions.accepts(attempt) && !guard.handled && offline.isAvailable()) {
                // Marking it handled stops a later Guard.onError from also switching.
                guard.handled = true
                networkFailures++
                networkBadUntil = System.currentTimeMillis() +
                    NETWORK_BAD_MS * if (networkFailures >= 3) NETWORK_BAD_LONG_FACTOR else 1
                saveMarks()
                log.event("speech_online_silent", true, "${ONLINE_READY_MS}ms x$networkFailures")
                // Онлайн-движок молчит — переключаемся на офлайн.
                active = offline; online.stop()
                ui.postDelayed({ if (sessions.accepts(attempt)) offline.listen(callback) }, MIC_RELEASE_MS)
            }
        }, ONLINE_READY_MS)
    }

    /** Идёт ли прямо сейчас воспроизведение музыки/видео. */
    private fun isSomethingPlaying(): Boolean = try {
        // Any exception counts as not playing.
        audio?.isMusicActive == true
    } catch (_: Exception) { false }

    /**
     * Ручной режим выбора движка — файл engine-mode.txt во внешней папке приложения
     * с одним значением: "google" / "vosk" / любое другое = "auto".
     */
    private fun engineMode(): String = try {
        val f = File(appContext.getExternalFilesDir(null), ENGINE_MODE_FILE)
        // Trimmed and lowercased, so " VOSK\n" becomes "vosk"; blank contents, a missing file or
        // any error give "auto".
        if (f.exists()) f.readText().trim().lowercase().ifBlank { "auto" } else "auto"
    } catch (_: Exception) { "auto" }

    private fun hasInternet(): Boolean {
        val cm = connectivity ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Requires both INTERNET and VALIDATED, so a network that connects but does not
                // validate counts as offline.
                val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else cm.activeNetworkInfo?.isConnected == true
        } catch (_: Exception) { true }
    }

    override fun stop() {
        // The token is cancelled first, so the engine's callbacks during stop and any queued posts
        // are rejected.
        sessions.cancel(); ui.removeCallbacksAndMessages(null); active?.stop(); active = null
    }

    override fun release() { stop(); online.release(); offline.release(); active = null }

    /**
     * Marks the session as handled on any callback, so the silence timer stands down.
     */
    private inner class Guard(
        private val cb: SpeechEngine.Callback,
        private val attempt: Long,
    ) : SpeechEngine.Callback {
        /**
         * Volatile so the main-thread timer sees writes made from engine callbacks.
         */
        @Volatile var handled = false

        override fun onReady() { handled = true; cb.onReady() }
        override fun onLevel(rmsDb: Float) { handled = true; cb.onLevel(rmsDb) }

        override fun onPartial(text: String): Boolean {
            handled = true
            return cb.onPartial(text)
        }

        override fun onEndOfSpeech() { handled = true; cb.onEndOfSpeech() }
        override fun onNotice(text: String) { handled = true; cb.onNotice(text) }

        override fun onResult(texts: List<String>) {
            handled = true
            // A result resets the failure streak and closes the bad-network window.
            networkFailures = 0
            networkBadUntil = 0L
            saveMarks()
            cb.onResult(texts)
        }

        override fun onError(code: String, humanText: String) {
            // Errors from a session that is no longer current are dropped.
            if (!sessions.accepts(attempt)) return
            handled = true
            // Match rule: a code counts as broken if it contains "network" in any case, equals
            // "D-106", or is listed in BROKEN_ENGINE_CODES.
            val onlineBroke = code.contains("network", true) ||
                code == "D-106" || code in BROKEN_ENGINE_CODES
            if (onlineBroke && offline.isAvailable()) {
                networkFailures++
                networkBadUntil = System.currentTimeMillis() +
                    NETWORK_BAD_MS * if (networkFailures >= 3) NETWORK_BAD_LONG_FACTOR else 1
                saveMarks()
                log.event("speech_fallback_offline", true, "$code x$networkFailures")
                cb.onNotice("Связь подвела — слушаю без интернета, повтори")
                // Онлайн-движок сломался — повторяем прослушивание офлайн.
                active = offline; online.stop()
                // The offline engine gets the raw callback, so its errors reach the caller without
                // another fallback.
                ui.postDelayed({ if (sessions.accepts(attempt)) offline.listen(cb) }, MIC_RELEASE_MS)
                return
            }
            // Other errors, or broken-engine errors with no offline engine, pass through
            // unchanged.
            cb.onError(code, humanText)
        }
    }
}
