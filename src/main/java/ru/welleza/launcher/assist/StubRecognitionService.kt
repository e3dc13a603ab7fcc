package ru.welleza.launcher.assist

import android.content.Intent
import android.speech.RecognitionService
import android.speech.SpeechRecognizer

/**
 * Заглушка сервиса распознавания: само распознавание не выполняется,
 * onStartListening сразу сообщает об ошибке.
 */
class StubRecognitionService : RecognitionService() {
    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        try {
            // ERROR_CLIENT is reported at once, so callers get a failure instead of waiting for
            // results.
            listener.error(SpeechRecognizer.ERROR_CLIENT)
        } catch (e: Exception) {
            // Ошибку доставки ответа игнорируем.
        }
    }

    /**
     * Nothing was started, so stop and cancel have nothing to end.
     */
    override fun onStopListening(listener: Callback) {}

    override fun onCancel(listener: Callback) {}
}
