package ru.welleza.launcher.assist

import android.content.Context

/**
 * Автозапуск: выводить нашу главную при пробуждении ТВ, пока домашний экран чужой.
 */
object Autostart {

    // The same prefs file keeps last_boot_received and last_autostart.
    private const val PREFS = "dragon_autostart"
    private const val KEY = "enabled"

    // On by default: a launcher that is not the home screen is only reached this way.
    fun enabled(context: Context): Boolean = try {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
    } catch (_: Exception) { false }

    fun set(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }
}
