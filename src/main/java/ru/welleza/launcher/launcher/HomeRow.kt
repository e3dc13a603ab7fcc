package ru.welleza.launcher.launcher

import android.content.Context
import android.content.Intent
import ru.welleza.launcher.favorites.Favorites

/**
 * Главный экран показывает только «рабочие» приложения, а не весь список.
 *
 * Служебные приложения (настройки, утилиты прошивки, другие лаунчеры и т.п.)
 * на главную не попадают, их можно найти во «Всех приложениях».
 * Что считать служебным, решает [ServiceFilter].
 *
 * Главный экран строится так: избранное → «последний запущенный» → выбранные
 * приложения → остальные обычные приложения → «Все приложения» → «Пульт» → «Сервис».
 */
class HomeRow(
    private val context: Context,
    private val apps: AppsRepository,
    private val favorites: Favorites,
) {

    // Лаунчеры, которые установлены на этом устройстве. Они считаются служебными,
    // кроме нашего собственного.
    private val otherLaunchers: Set<String> by lazy {
        // Own package can be in this set if it also handles HOME. isService exempts ownPackage, so
        // the launcher is not hidden. The set is built once per HomeRow, so launchers installed
        // later are seen only by a new instance.
        context.packageManager
            .queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0
            )
            .map { it.activityInfo.packageName }
            .toSet()
    }

    /** Сервисное ли это приложение (надстройки, настройки, ОТА) — не для обычной плитки. */
    private fun isService(entry: AppEntry): Boolean {
        return ServiceFilter.isService(entry.packageName, entry.label, context.packageName, otherLaunchers)
    }

    /** Что показывать на главном экране. */
    fun mainScreen(): List<HomeItem> {
        val all = apps.loadLaunchable()
        val items = mutableListOf<HomeItem>()
        val used = mutableSetOf<String>()

        items += HomeItem.Favorites
        // The resume package goes into used so the loops below skip it.
        lastApp(all)?.let { items += HomeItem.Resume(it); used += it.packageName }

        // Приложения, которые пользователь сам отметил как избранные; без повторов.
        for (app in favorites.list()) {
            // used.add returns false for a package already listed, so a favorite that is also the
            // resume app, or a repeated favorite, appears once. Favorites are not checked against
            // the hidden or service rules.
            if (used.add(app.packageName)) items += HomeItem.App(app)
        }

        // Спрятанные пользователем приложения на главной не показываем.
        val hiddenApps = HiddenApps(context)
        val hidden = hiddenApps.all()
        // Что пользователь выбрал явно — показываем на главной всегда, даже если
        // это «сервис».
        val forced = hiddenApps.forced()
        for (app in all) {
            // Hidden wins over forced. Forced only overrides the service check.
            if (app.packageName in used || app.packageName in hidden) continue
            if (app.packageName in forced || !isService(app)) items += HomeItem.App(app)
        }
        // These three fixed tiles always close the list, even when no apps qualify.
        items += HomeItem.AllApps
        items += HomeItem.Remote
        items += HomeItem.Service
        return items
    }

    /** Полный список запускаемых (для экрана «Все приложения»). */
    fun allApps(): List<AppEntry> = apps.loadLaunchable()

    /** Есть ли приложение на главном экране. */
    fun isOnHome(entry: AppEntry): Boolean {
        val hidden = HiddenApps(context)
        if (entry.packageName in hidden.all()) return false
        return entry.packageName in hidden.forced() || !isService(entry)
    }

    /** Последнее запущенное приложение, если оно не служебное и не спрятано пользователем. */
    private fun lastApp(all: List<AppEntry>): AppEntry? {
        val pkg = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST, null) ?: return null
        val entry = all.find { it.packageName == pkg } ?: return null
        // Forced is not consulted here, so a forced service app never becomes the resume tile.
        if (isService(entry) || entry.packageName in HiddenApps(context).all()) return null
        return entry
    }

    /** Запомнить запущенное приложение: оно станет последним и попадёт в недавние. */
    fun noteOpened(packageName: String) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: stored "a,b,c" and opening b gives "b,a,c". Blank pieces are dropped, so an
        // empty value yields an empty list.
        val current = p.getString(KEY_RECENT, "")?.split(',')?.filter { it.isNotBlank() && it != packageName }.orEmpty()
        // Newest first, capped at RECENT_MAX (5). The oldest entries fall off.
        val updated = (listOf(packageName) + current).take(RECENT_MAX)
        p.edit()
            .putString(KEY_LAST, packageName)
            .putString(KEY_RECENT, updated.joinToString(","))
            .apply()
    }

    /** Пакеты недавно запущенных приложений. */
    fun recentlyOpened(): Set<String> = try {
        // Any exception, such as the key holding a non-string, yields an empty set rather than
        // failing the caller.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_RECENT, "")?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
    } catch (e: Exception) { emptySet() }

    private companion object {
        const val PREFS = "dragon_home"
        const val KEY_LAST = "last_app"
        const val KEY_RECENT = "recent_apps"
        const val RECENT_MAX = 5
    }
}
