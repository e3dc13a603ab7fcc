package ru.welleza.launcher.assistant

import android.content.Context
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener

// SKELETON: to be written (issue 3).
class MeasuredSpeechService(
    private val recognizer: Recognizer,
    private val sampleRate: Float,
    private val onLevel: (Float, Int, String) -> Unit,
) {
    fun configureInput(context: Context, rooted: Boolean): String = ""
    fun startListening(listener: RecognitionListener): Boolean = false
    fun stop(): Boolean = false
    fun cancel(): Boolean = false
    fun shutdown() {}
}
