package ru.welleza.launcher.launcher

import android.content.Context
import android.content.Intent

import ru.welleza.launcher.R

/**
 * Части, которые лаунчер умеет открывать: пакет, подпись, иконка и плитка.
 * Наличие проверяется через PackageManager.
 */
enum class Partner(
    val packageName: String,
    val labelRes: Int,
    val iconRes: Int,
    val tileRes: Int
) {
    PLAYER("ru.welleza.player", R.string.home_player_tile, R.drawable.ic_player, R.drawable.tile_pleer),
    FILES("ru.welleza.files", R.string.home_files_tile, R.drawable.ic_files, R.drawable.tile_fayly),
    BROWSER("ru.welleza.browser", R.string.home_browser_tile, R.drawable.ic_browser, R.drawable.tile_internet);

    /**
     * Intent запуска части: сначала Leanback-запуск, иначе обычный.
     */
    fun launchIntent(context: Context): Intent? {
        val pm = context.packageManager
        // This returns null when the package is absent or has no launcher activity of either kind.
        return pm.getLeanbackLaunchIntentForPackage(packageName)
            ?: pm.getLaunchIntentForPackage(packageName)
    }

    /**
     * "Installed" here means launchable, so a present package without a launch activity counts as
     * false.
     */
    fun installed(context: Context): Boolean = launchIntent(context) != null

    companion object {
        /**
         * Extra с ключом текущей темы для запускаемой части.
         */
        const val EXTRA_THEME = "theme"

        /**
         * The result keeps the enum declaration order.
         */
        fun installed(context: Context): List<Partner> =
            values().filter { it.installed(context) }

        /**
         * Пакеты всех частей.
         */
        val packages: Set<String> = values().map { it.packageName }.toSet()
    }
}
