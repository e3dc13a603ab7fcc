/*
 * Keeps two package sets in private SharedPreferences, each stored as one string joined by "|":
 * packages hidden from the home screen and packages forced onto it. hide and forceShow each add
 * the package to one set and remove it from the other, so after either call the package is in only
 * one set. Every read parses the stored string again.
 */
package ru.welleza.launcher.launcher

import android.content.Context
import android.content.SharedPreferences

/** Список скрытых с домашнего экрана приложений (хранится в SharedPreferences). */
class HiddenApps(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Blank pieces are dropped, so a missing key or an empty string gives an empty set.
     */
    fun all(): Set<String> =
        (prefs.getString(KEY, "") ?: "").split(SEP).filter { it.isNotBlank() }.toSet()

    fun isHidden(packageName: String) = packageName in all()

    fun hide(packageName: String) {
        save(KEY, all() + packageName)
        save(KEY_FORCED, forced() - packageName)
    }

    fun show(packageName: String) = save(KEY, all() - packageName)

    fun forced(): Set<String> =
        (prefs.getString(KEY_FORCED, "") ?: "").split(SEP).filter { it.isNotBlank() }.toSet()

    fun forceShow(packageName: String) {
        save(KEY_FORCED, forced() + packageName)
        save(KEY, all() - packageName)
    }

    private fun save(key: String, set: Set<String>) {
        // apply() writes to disk in the background, but later reads through prefs see the new
        // value at once.
        prefs.edit().putString(key, set.joinToString(SEP)).apply()
    }

    private companion object {
        const val PREFS = "dragon_home"
        const val KEY = "hidden_apps"
        const val KEY_FORCED = "forced_home_apps"
        const val SEP = "|"
    }
}
