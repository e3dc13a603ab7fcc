/*
 * Selects what the home shelf shows, saving the choice by enum name in private preferences.
 * `label` holds a string resource id.
 */
package ru.welleza.launcher.lab

import android.content.Context
import ru.welleza.launcher.R

internal enum class ShelfMode(val label: Int) {
    FAVORITES(R.string.lab_shelf_title),
    ALL_APPS(R.string.lab_all_apps_short);

    fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, name).apply()
    }

    companion object {
        private const val PREFS = "lab_home"
        private const val KEY = "shelf_mode"
        /**
         * A missing or unrecognised saved name falls back to FAVORITES.
         */
        fun current(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null).let { saved -> entries.firstOrNull { it.name == saved } ?: FAVORITES }
    }
}
