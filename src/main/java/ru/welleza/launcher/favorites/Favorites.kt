package ru.welleza.launcher.favorites

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository

/**
 * Лента избранных приложений (не больше 10). Кого держать под рукой — ставит пользователь;
 * при первом обращении закрепляются приложения по умолчанию, которые есть на устройстве,
 * а если из закреплённых ничего не найдено, лента собирается по частоте запусков.
 */
class Favorites(private val context: Context, private val apps: AppsRepository) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Счёт запусков: топ по частоте входит в ленту, когда вручную не закреплено. */
    fun noteLaunch(packageName: String) {
        // One counter key per package, e.g. "count_ru.rutube.app".
        val key = KEY_COUNT + packageName
        prefs.edit { putInt(key, prefs.getInt(key, 0) + 1) }
    }

    fun pinned(): List<String> {
        // Defaults are written only once. After KEY_PINNED exists, even an empty list keeps them
        // from coming back.
        if (!prefs.contains(KEY_PINNED)) {
            val available = apps.loadLaunchable().map { it.packageName }.toSet()
            setPinned(DEFAULT_PACKAGES.filter { it in available })
        }
        // An empty stored string splits into one blank element, which the filter drops.
        return prefs.getString(KEY_PINNED, "").orEmpty()
            .split(SEP).filter { it.isNotBlank() }
    }

    fun setPinned(packages: List<String>) {
        // Android package names cannot contain "|", so joining with SEP splits back into the same
        // list.
        prefs.edit { putString(KEY_PINNED, packages.joinToString(SEP)) }
    }

    fun togglePin(packageName: String) {
        val current = pinned().toMutableList()
        // A new pin goes to the front. With 10 already pinned, take drops the last one.
        if (!current.remove(packageName)) current.add(0, packageName)
        setPinned(current.take(MAX_ITEMS))
    }

    fun isPinned(packageName: String): Boolean = packageName in pinned()

    /** Двигает приложение в ленте; возвращает его новую позицию или -1, если его там нет. */
    fun move(packageName: String, delta: Int): Int {
        val list = pinned().toMutableList()
        val index = list.indexOf(packageName)
        if (index < 0) return -1
        // Clamped to the list bounds, so index 1 with delta -5 lands at 0. The list holds the
        // package, so its size is at least 1.
        val target = (index + delta).coerceIn(0, list.size - 1)
        if (target == index) return index
        list.removeAt(index)
        list.add(target, packageName)
        setPinned(list)
        return target
    }

    fun list(): List<AppEntry> {
        val launchable = apps.loadLaunchable()
        val byPackage = launchable.associateBy { it.packageName }
        val result = LinkedHashMap<String, AppEntry>()
        // Pinned order is kept. Pinned packages that are no longer launchable are skipped here but
        // stay stored.
        for (pkg in pinned()) byPackage[pkg]?.let { result[pkg] = it }

        if (result.isNotEmpty()) return result.values.toList()

        // Из закреплённых ничего не нашлось — лента собирается сама: чаще
        // запускаемые сверху. Если закреплённые есть, счёт запусков в ленту
        // не вмешивается.
        if (result.size < MAX_ITEMS) {
            // The sort is stable, so equal counts keep the launchable order. Apps never launched
            // are left out.
            val byFrequency = launchable.sortedByDescending { prefs.getInt(KEY_COUNT + it.packageName, 0) }
                .filter { prefs.getInt(KEY_COUNT + it.packageName, 0) > 0 }
            byFrequency.forEach { entry ->
                if (result.size < MAX_ITEMS) result.putIfAbsent(entry.packageName, entry)
            }
        }
        return result.values.toList()
    }

    companion object {
        private const val PREFS = "dragon_favorites"
        private const val KEY_PINNED = "pinned"
        private const val KEY_COUNT = "count_"
        private const val SEP = "|"
        const val MIN_ITEMS = 4
        const val MAX_ITEMS = 10

        /** То, чем заполняется лента при первом открытии, если оно есть на устройстве. */
        val DEFAULT_PACKAGES = listOf(
            "com.vk.tv",
            "ru.rutube.app",
            "ru.kinopoisk.tv",
            "com.google.android.youtube.tv"
        )
    }
}
