package ru.welleza.launcher.assist

import android.content.Context
import java.io.File

/**
 * Включены ли голосовые клавиши: читается voice-key.txt или значение по умолчанию для устройства;
 * выключено только при "none". При ошибке считается включённым.
 */
object VoiceMode {
    fun enabled(context: Context): Boolean = try {
        val f = File(context.getExternalFilesDir(null), "voice-key.txt")
        // The file, when present, overrides the device default; case and surrounding whitespace
        // are ignored.
        val v = (if (f.isFile) f.readText() else DeviceFace.defaultVoiceKeys(context)).trim().lowercase()
        v != "none"
    } catch (e: Exception) { true }
}
