package ru.welleza.launcher.launcher

import android.content.Context
import android.content.SharedPreferences

/**
 * The last apps actually in front, newest first.
 */
class AppHistory(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Move this package to the front. */
    fun noteForeground(packageName: String) {
        if (packageName.isBlank()) return
        val current = recent().toMutableList()
        // When the package is already newest, the write is skipped.
        if (current.firstOrNull() == packageName) return
        current.remove(packageName)
        current.add(0, packageName)
        // Only DEPTH (3) entries are kept, and older ones drop off.
        save(current.take(DEPTH))
    }

    /** Newest first. */
    fun recent(): List<String> =
        (prefs.getString(KEY, "") ?: "").split(SEP).filter { it.isNotBlank() }

    /**
     * The app you were in before this one — the natural "switch" target, skipping
     * this launcher and the given launchers.
     */
    fun previous(ownPackage: String, launchers: Set<String> = emptySet()): String? {
        val candidates = recent().filter { it != ownPackage && it !in launchers }
        // If the newest recorded app is also the first candidate, it is the one already open.
        val current = recent().firstOrNull()
        // For example, with recent = [A, B, C], A is the open app and B is returned. When the
        // newest entry is excluded, the first candidate is returned.
        return if (current != null && current == candidates.firstOrNull()) candidates.getOrNull(1) else candidates.firstOrNull()
    }

    private fun save(list: List<String>) {
        // A package name cannot contain "|", so the separator is unambiguous.
        prefs.edit().putString(KEY, list.joinToString(SEP)).apply()
    }

    private companion object {
        const val PREFS = "dragon_history"
        const val KEY = "recent"
        const val SEP = "|"
        const val DEPTH = 3   // current, plus the two preceding apps
    }
}
