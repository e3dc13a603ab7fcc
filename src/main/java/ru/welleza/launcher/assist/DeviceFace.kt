package ru.welleza.launcher.assist

import android.content.Context
import android.os.Build

/**
 * «Лицо» устройства по данным Build: семейство, от которого зависят кнопки пульта,
 * голосовые клавиши по умолчанию, фон и имя файла обновления.
 */
object DeviceFace {

    /** Семейство: tcl, sbermax, cadena, sber1, sber2, sberunknown или слово производителя. */
    fun current(context: Context): String {
        val maker = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        val model = Build.MODEL.orEmpty().lowercase()
        return when {
            "tcl" in maker -> "tcl"
            "cadena" in maker -> "cadena"
            "sber" in maker || "sber" in model || model.startsWith("sbdv") -> when {
                // The TV family with the named app buttons on its remote (okko, ivi, kion …).
                "max" in model -> "sbermax"
                // Assumed model codes of the first two boxes; any other Sber model is unknown.
                model.endsWith("00001") -> "sber1"
                model.endsWith("00004") -> "sber2"
                else -> "sberunknown"
            }
            // The value goes into URLs and file names unencoded, so only latin letters and digits
            // are kept.
            else -> Build.MANUFACTURER.orEmpty().lowercase()
                .filter { it in 'a'..'z' || it in '0'..'9' }
                .ifEmpty { "other" }
        }
    }

    /** Голосовые клавиши по умолчанию (синтаксис VoiceKeyBindings), пока нет voice-key.txt. */
    fun defaultVoiceKeys(context: Context): String =
        // On Sber devices the search key is the Salute key, so it also sends the assist broadcast.
        if (isSber(context)) "assist" else "voice"

    fun isSber(context: Context): Boolean = current(context).startsWith("sber")
}
