/*
 * Speaks text aloud in Russian through Android TextToSpeech, and shows it as a short Toast while
 * the engine is not ready. Readiness is set asynchronously by the init callback, so say() calls
 * made right after construction show a Toast.
 */
package ru.welleza.launcher.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.widget.Toast
import java.util.Locale

class Speaker(private val context: Context) {
    private var tts: TextToSpeech? = null
    private var ready = false

    init {
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                val res = tts?.setLanguage(Locale("ru", "RU"))
                // ready stays false when init fails or ru-RU data is missing or unsupported.
                ready = res != TextToSpeech.LANG_MISSING_DATA && res != TextToSpeech.LANG_NOT_SUPPORTED
            }
        }
    }

    fun say(text: String) {
        if (ready) {
            // QUEUE_FLUSH cuts off any utterance still playing.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "dragon")
        } else {
            // Fallback, если TTS не готов
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun hush() { tts?.stop() }

    fun release() {
        tts?.shutdown()
        tts = null
    }
}
