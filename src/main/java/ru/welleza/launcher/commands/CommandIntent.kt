package ru.welleza.launcher.commands

/** Что из поддержанного набора нашли в распознанном тексте. */
enum class CommandIntent {
    // Громкость
    VOLUME_UP, VOLUME_DOWN, VOLUME_SET, MUTE, UNMUTE,
    // Медиа
    PAUSE, PLAY, NEXT, PREVIOUS, SEEK_FORWARD, SEEK_BACK,
    // Навигация
    OPEN_APP, PICK_NUMBER, CONFIRM, REJECT, OPEN_SETTINGS, GO_HOME, GO_BACK,
    // Поддержка
    DIAGNOSTICS, HEALTH,
    // Бабушкины предпочтения
    CHANGE_THEME, TILE_SIZE, OPEN_FAVORITES, OPEN_ALL_APPS, HELP,
    // Не распознано
    UNKNOWN,
}
