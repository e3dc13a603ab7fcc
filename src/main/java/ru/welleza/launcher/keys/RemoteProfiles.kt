/*
 * Keeps the selected remote profile, the ids and labels of user-created profiles, and the names
 * remembered for key codes, all in one private SharedPreferences file. The key "profile" holds the
 * selected id, "own" holds the set of created ids, "label_<id>" holds each created label, and
 * "name_<profile>_<code>" holds a key name. When no profile has been chosen, one is picked from
 * what DeviceFace reports. Key names are always read and written under whatever profile is current
 * at call time, so select must run before rememberName or nameOf for that profile.
 */
package ru.welleza.launcher.keys

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ru.welleza.launcher.assist.DeviceFace

/**
 * Remote profiles: the built-in TCL ones, the default learning profile and the
 * user's own profiles, plus the names remembered for each key code per profile.
 */
object RemoteProfiles {
    const val TCL_RC802N = "tcl_rc802n"
    const val TCL_50C655 = "tcl_50c655"
    const val OWN = "my_remote"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("remote_catalog", Context.MODE_PRIVATE)

    /**
     * A missing "profile" entry is not stored here; the default is worked out again on each call.
     */
    fun current(context: Context): String = prefs(context).getString("profile", null) ?: defaultProfile(context)

    /**
     * Only the "tcl" result leads to the RC802N profile; any other value leads to the learning
     * profile.
     */
    private fun defaultProfile(context: Context): String =
        if (DeviceFace.current(context) == "tcl") TCL_RC802N else OWN

    /**
     * True only for the two built-in TCL ids; the learning profile and created profiles count as
     * unknown.
     */
    fun isKnown(context: Context): Boolean = current(context) == TCL_RC802N || current(context) == TCL_50C655

    /** Built-in profiles plus the user's own profiles, sorted by id. */
    fun all(context: Context): Map<String, String> = buildMap {
        put(TCL_RC802N, "TCL · RC802N — проверенные коды")
        put(TCL_50C655, "TCL · 50C655 — проверенные коды")
        put(OWN, "Мой пульт — обучение кнопок")
        // buildMap keeps insertion order, so the built-in entries come first and the created ids
        // follow in sorted order.
        prefs(context).getStringSet("own", emptySet()).orEmpty().sorted().forEach { id ->
            put(id, prefs(context).getString("label_$id", "Мой пульт") ?: "Мой пульт")
        }
    }

    /**
     * A selected id that is not in the map, such as one never created, gets the generic label.
     */
    fun label(context: Context): String = all(context)[current(context)] ?: "Мой пульт"

    fun select(context: Context, id: String) {
        prefs(context).edit().putString("profile", id).apply()
    }

    /** Create an own-remote profile and return its id. */
    fun create(context: Context, label: String): String {
        // The id is "own_" followed by the first 8 characters of a random UUID.
        val id = "own_${UUID.randomUUID().toString().take(8)}"
        // The set returned by getStringSet is left untouched; a new set with the id added is
        // stored instead. The label is trimmed and cut to 60 characters, and a blank label becomes
        // "Мой пульт".
        prefs(context).edit().putStringSet("own", prefs(context).getStringSet("own", emptySet()).orEmpty() + id)
            .putString("label_$id", label.trim().take(60).ifBlank { "Мой пульт" }).apply()
        return id
    }

    fun rememberName(context: Context, code: Int, name: String) {
        // With profile tcl_rc802n and code 23, the key is "name_tcl_rc802n_23".
        prefs(context).edit().putString("name_${current(context)}_$code", name).apply()
    }

    fun nameOf(context: Context, code: Int, fallback: String): String =
        prefs(context).getString("name_${current(context)}_$code", fallback) ?: fallback
}
