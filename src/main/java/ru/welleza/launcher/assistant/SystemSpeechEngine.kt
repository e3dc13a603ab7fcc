package ru.welleza.launcher.assistant

import android.content.Context

// SKELETON: to be written (issue 3).
class SystemSpeechEngine(
    private val context: Context,
    private val language: String = "ru-RU",
    private val window: Boolean = false,
) : SpeechEngine {
    override fun isAvailable(): Boolean = false
    override fun listen(callback: SpeechEngine.Callback) {}
    override fun stop() {}
    override fun release() {}
    fun zakonchitSeychas() {}
}
