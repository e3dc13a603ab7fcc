package ru.welleza.launcher.assist

/**
 * Действие, привязанное к кнопке пульта.
 */
sealed class KeyAction {
    object Voice : KeyAction()
    object Favorites : KeyAction()
    object LastApp : KeyAction()
    object Home : KeyAction()
    /** Не перехватывать кнопку: она остаётся системе. */
    object Tv : KeyAction()
    /** Запустить конкретное приложение по имени пакета. */
    data class App(val packageName: String) : KeyAction()

    /** Имя для файла настроек. */
    fun describe(): String = when (this) {
        /**
         * Each string here is accepted by `parseAction`, so a written file reads back to the same
         * action.
         */
        Voice -> "voice"
        Favorites -> "favorites"
        LastApp -> "last"
        Home -> "home"
        Tv -> "tv"
        is App -> "app:$packageName"
    }
}
