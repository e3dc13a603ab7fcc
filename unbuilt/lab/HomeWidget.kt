/*
 * Lists home-screen elements whose visibility is stored in the "lab_home_widgets" preferences,
 * keyed by entry name and defaulting to defaultVisible. The companion filters the social entries
 * out of getAvailable() while SOCIAL_ENABLED is false. It also keeps a set of hidden app package
 * names under "hidden_apps" in the same preferences. showAll resets both the widget flags and the
 * hidden apps at once.
 */
package ru.welleza.launcher.lab

import android.content.Context

import ru.welleza.launcher.R

internal enum class HomeWidget(val label: Int, private val defaultVisible: Boolean = true) {
    CLOCK(R.string.lab_widget_clock),
    WEATHER(R.string.lab_weather_title),
    BRAND(R.string.lab_show_brand),
    SITE(R.string.lab_show_site),
    THEME(R.string.theme_button),
    NOTES(R.string.lab_show_notes),
    SLEEP(R.string.son_knopka),
    NETWORK(R.string.lab_show_network),
    VPN(R.string.lab_vpn_label),
    SOUND(R.string.lab_show_sound),
    STATUS(R.string.lab_show_status),
    GAMES(R.string.lab_tv_games),
    ALL_APPS(R.string.lab_all_apps_short),
    SHELF_TITLE(R.string.lab_show_shelf_title),
    // Social entries are hidden by default.
    MAX(R.string.lab_social_max, defaultVisible = false),
    VK(R.string.lab_social_vk, defaultVisible = false);

    /**
     * The enum name is the key, so renaming an entry makes it revert to its default.
     */
    fun isVisible(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(name, defaultVisible)

    fun setVisible(context: Context, visible: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(name, visible)
            .apply()
    }

    companion object {
        private const val PREFS = "lab_home_widgets"
        // While off, the social entries are left out of getAvailable().
        const val SOCIAL_ENABLED = false
        /**
         * SOCIAL_ENABLED is a constant false, so this always returns every entry except MAX and
         * VK.
         */
        fun getAvailable(): List<HomeWidget> = if (SOCIAL_ENABLED) entries else entries.filter { it != MAX && it != VK }

        // Hidden apps are stored as a set of package names.
        private const val HIDDEN = "hidden_apps"
        private fun hiddenApps(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        fun isAppVisible(context: Context, packageName: String): Boolean =
            packageName !in (hiddenApps(context).getStringSet(HIDDEN, emptySet()) ?: emptySet())
        fun setAppVisible(context: Context, packageName: String, visible: Boolean) {
            val sp = hiddenApps(context)
            // The set returned by getStringSet is copied before any edit.
            val set = (sp.getStringSet(HIDDEN, emptySet()) ?: emptySet()).toMutableSet()
            // Adding an already hidden package, or removing one that is not hidden, leaves the set
            // unchanged.
            if (visible) set.remove(packageName) else set.add(packageName)
            sp.edit().putStringSet(HIDDEN, set).apply()
        }

        /**
         * Clears the hidden apps and makes every available widget visible.
         */
        fun showAll(context: Context) {
            val editor = hiddenApps(context).edit()
                .remove(HIDDEN)
            // MAX and VK are not in getAvailable() here, so they keep whatever value is already
            // stored.
            getAvailable().forEach { editor.putBoolean(it.name, true) }
            editor.apply()
        }
    }
}
