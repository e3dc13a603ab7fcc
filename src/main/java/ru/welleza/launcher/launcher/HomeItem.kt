package ru.welleza.launcher.launcher

/** Плитка домашнего экрана: приложение либо служебная кнопка. */
sealed class HomeItem {
    data class App(val entry: AppEntry) : HomeItem()
    /** Плитка продолжения работы с приложением. */
    data class Resume(val entry: AppEntry) : HomeItem()
    /**
     * Service tiles are singletons and carry no app entry.
     */
    object AllApps : HomeItem()
    object Favorites : HomeItem()
    object Service : HomeItem()
    object Remote : HomeItem()
}
