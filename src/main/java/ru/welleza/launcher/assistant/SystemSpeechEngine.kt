package ru.welleza.launcher.assistant

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Online recognition through the system recognition service (android.speech.SpeechRecognizer).
 *
 * Error codes follow DragonCode.fromLegacy ("no_match", "network", "busy"…) and the names
 * SwitchingSpeechEngine treats as a broken online engine ("server", "client", "error_N").
 * [window]: the recognizer serves our own recognition window, where the key or the window ends
 * the phrase, so a longer pause is allowed before the service ends it by silence.
 */
class SystemSpeechEngine(
    private val context: Context,
    private val language: String = "ru-RU",
    private val window: Boolean = false,
) : SpeechEngine {

    private val sessions = SessionGate()
    private var recognizer: SpeechRecognizer? = null

    /**
     * The recognizer chosen in the system settings, or the first one installed. The app's own
     * StubRecognitionService only answers ERROR_CLIENT, so it never counts.
     */
    private fun service(): ComponentName? {
        val found = try {
            context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
                .filter { it.packageName != context.packageName }
        } catch (_: Exception) { emptyList() }
        val chosen = try {
            Settings.Secure.getString(context.contentResolver, VOICE_RECOGNITION_SERVICE)
                ?.let { ComponentName.unflattenFromString(it) }
        } catch (_: Exception) { null }
        return found.firstOrNull { it == chosen } ?: found.firstOrNull()
    }

    override fun isAvailable(): Boolean = service() != null

    override fun listen(callback: SpeechEngine.Callback) {
        stop()
        val svc = service()
        if (svc == null) {
            callback.onError("no_engine", "Распознавание речи недоступно")
            return
        }
        val attempt = sessions.begin()
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, language)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        if (window) intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, WINDOW_SILENCE_MS)
        try {
            val r = SpeechRecognizer.createSpeechRecognizer(context, svc)
            recognizer = r
            r.setRecognitionListener(Listener(callback, attempt))
            r.startListening(intent)
        } catch (e: Exception) {
            stop()
            callback.onError("client", "Не удалось запустить распознавание")
        }
    }

    /** Закончить сейчас: служба дослушивает и отдаёт то, что успела услышать. */
    fun zakonchitSeychas() {
        try { recognizer?.stopListening() } catch (_: Exception) {}
    }

    override fun stop() {
        sessions.cancel()
        val r = recognizer
        recognizer = null
        try { r?.cancel() } catch (_: Exception) {}
        try { r?.destroy() } catch (_: Exception) {}
    }

    override fun release() = stop()

    private inner class Listener(
        private val cb: SpeechEngine.Callback,
        private val attempt: Long,
    ) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) { if (sessions.accepts(attempt)) cb.onReady() }
        override fun onBeginningOfSpeech() = Unit
        // The service reports roughly -2..10 dB, the scale of the assistant's level wave.
        override fun onRmsChanged(rmsdB: Float) { if (sessions.accepts(attempt)) cb.onLevel(rmsdB.coerceIn(-2f, 10f)) }
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() { if (sessions.accepts(attempt)) cb.onEndOfSpeech() }
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            if (!sessions.accepts(attempt)) return
            val text = texts(partialResults).firstOrNull() ?: return
            // The service ends the phrase by itself, so the early-commit answer is not needed.
            cb.onPartial(text)
        }

        override fun onResults(results: Bundle?) {
            if (!sessions.accepts(attempt)) return
            val texts = texts(results)
            if (texts.isEmpty()) onError(SpeechRecognizer.ERROR_NO_MATCH) else cb.onResult(texts)
        }

        override fun onError(error: Int) {
            if (!sessions.accepts(attempt)) return
            val (code, human) = describe(error)
            cb.onError(code, human)
        }
    }

    private fun texts(bundle: Bundle?): List<String> =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty().filter { it.isNotBlank() }

    companion object {
        /** Settings.Secure key of the chosen recognizer (hidden in the SDK). */
        private const val VOICE_RECOGNITION_SERVICE = "voice_recognition_service"
        private const val MAX_RESULTS = 5
        private const val WINDOW_SILENCE_MS = 2_500L

        /** Код ошибки SpeechRecognizer → (машинный код, текст для экрана). */
        private fun describe(error: Int): Pair<String, String> = when (error) {
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network_timeout" to "Сеть не ответила вовремя"
            SpeechRecognizer.ERROR_NETWORK -> "network" to "Распознаванию не хватило сети"
            SpeechRecognizer.ERROR_AUDIO -> "audio" to "Проблема с микрофоном"
            SpeechRecognizer.ERROR_SERVER -> "server" to "Сервер распознавания сбойнул"
            SpeechRecognizer.ERROR_CLIENT -> "client" to "Распознавание сбойнуло"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "timeout" to "Не услышал команду"
            SpeechRecognizer.ERROR_NO_MATCH -> "no_match" to "Не разобрал, повтори"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "busy" to "Распознавание занято, повтори"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "no_permission" to "Нет разрешения на микрофон"
            else -> "error_$error" to "Распознавание недоступно"
        }
    }
}
