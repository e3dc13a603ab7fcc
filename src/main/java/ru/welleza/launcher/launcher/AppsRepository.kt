/*
 * Builds the list of launchable apps by asking PackageManager for both leanback and regular
 * launcher activities, keeping one entry per package, and matches spoken names against that list.
 * findCandidates reloads the list on every call, passes the labels to AppNameMatcher and maps each
 * match back to its entry by label. launchIntent tries the leanback intent before the regular one.
 */
package ru.welleza.launcher.launcher

import android.content.Context
import android.content.Intent
import java.util.LinkedHashMap

/** Reads fresh app list from PackageManager and matches spoken names. */
class AppsRepository(private val context: Context) {

    fun loadLaunchable(): List<AppEntry> {
        val pm = context.packageManager

        // include leanback launchers too
        val lb = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
        val mobile = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        val result = LinkedHashMap<String, AppEntry>() // packageName → entry

        // Leanback results come first, so a package with both kinds of activity keeps the leanback
        // activity's label, icon and banner, and later duplicates are skipped.
        for (resolveInfo in pm.queryIntentActivities(lb, 0) + pm.queryIntentActivities(mobile, 0)) {
            val info = resolveInfo.activityInfo
            val pkg = info.packageName
            if (pkg == context.packageName) continue   // skip self
            if (result.containsKey(pkg)) continue

            val label = resolveInfo.loadLabel(pm).toString()
            val icon = resolveInfo.loadIcon(pm)
            // The banner falls back from the activity to the application, and any exception gives
            // null, so the tile shows the icon instead.
            val banner = runCatching {
                info.loadBanner(pm) ?: info.applicationInfo.loadBanner(pm)
            }.getOrNull()

            result[pkg] = AppEntry(label = label, packageName = pkg, icon = icon, banner = banner)
        }

        // Sorting ignores case, so "apps" comes before "Browser".
        return result.values.sortedBy { it.label.lowercase() }
    }

    /** Returns list of (entry, score) for labels matched by [AppNameMatcher]. */
    fun findCandidates(spokenName: String): List<Pair<AppEntry, Int>> {
        if (spokenName.isBlank()) return emptyList()
        val all = loadLaunchable()
        // associateBy keeps the last entry for each label, so when two packages share a label,
        // only one of them can be returned.
        val labelToEntry = all.associateBy { it.label }
        val labels = all.map { it.label }
        return AppNameMatcher.find(spokenName, labels).mapNotNull { m ->
            labelToEntry[m.label]?.let { it to m.score }
        }
    }

    fun launchIntent(entry: AppEntry): Intent? {
        val pm = context.packageManager
        return pm.getLeanbackLaunchIntentForPackage(entry.packageName)
            ?: pm.getLaunchIntentForPackage(entry.packageName)
    }
}
