/*
 * Defines a fixed catalogue of diagnostic codes, each pairing a number, a severity level, a
 * display title and advice text that defaults to empty. The hundreds digit groups codes by area,
 * and code formats the number for display, so 101 shows as D-101. There are two lookups: byNumber
 * matches on the numeric value, and fromLegacy maps lowercase string keys onto entries. Both
 * return null when nothing matches.
 */
package ru.welleza.launcher.diag

/**
 * Справочник кодов ошибок.
 *
 * Нумерация сгруппирована по смыслу:
 *   1xx — голос (распознавание)
 *   2xx — намерение (коротышки и поиск)
 *   3xx — приложения
 *   4xx — исполнение (системные действия)
 *   5xx — микрофон
 *   6xx — система и разрешения
 *   7xx — сеть
 *   8xx — устройство
 */
enum class DragonCode(
    val number: Int,
    val level: Level,
    val title: String,
    val advice: String = "",
) {
    // -------- Голос --------
    SPEECH_NO_MATCH(101, Level.INFO, "Не разобрал сказанное"),
    SPEECH_TIMEOUT(102, Level.INFO, "Не услышал команду"),
    SPEECH_EMPTY(103, Level.INFO, "Тишина вместо команды"),
    /**
     * Only some entries pass a fourth argument. The rest keep the empty default, and the health
     * screen hides the advice line for those.
     */
    SPEECH_UNAVAILABLE(104, Level.ERROR, "Распознавание речи недоступно",
        "Проверьте, что сервис Google установлен и не отключён"),
    SPEECH_BUSY(105, Level.INFO, "Распознавание было занято"),
    SPEECH_NETWORK(106, Level.WARNING, "Распознаванию не хватило сети",
        "Проверьте интернет: без него голос работает хуже"),

    // -------- Намерение --------
    INTENT_UNKNOWN(201, Level.INFO, "Команда не распознана",
        "Скажите «помощь» — Dragon перечислит, что умеет"),
    INTENT_AMBIGUOUS(202, Level.INFO, "Несколько похожих приложений"),

    // -------- Приложения --------
    APP_NOT_FOUND(301, Level.INFO, "Приложение не найдено"),
    APP_NO_LAUNCH(302, Level.WARNING, "Приложение не даёт себя запустить"),
    /**
     * No fromLegacy key maps to 303. The same holds for 601, 603, 604, 701, 801 and 802, so these
     * can only be reached by direct reference or byNumber.
     */
    APP_LAUNCH_FAILED(303, Level.WARNING, "Не удалось открыть приложение"),

    // -------- Исполнение --------
    ACT_VOLUME_DENIED(401, Level.WARNING, "Система не дала изменить громкость"),
    ACT_MUTE_DENIED(402, Level.WARNING, "Система не дала переключить звук"),
    ACT_SETTINGS_UNAVAILABLE(403, Level.WARNING, "Системные настройки недоступны"),
    /**
     * The key "accessibility_off" in fromLegacy maps here (404), not to SYS_ACCESSIBILITY_OFF
     * (601).
     */
    ACT_BACK_NO_SERVICE(404, Level.WARNING, "Голосовое «назад» выключено",
        "Включите службу Dragon в настройках специальных возможностей"),

    // -------- Микрофон --------
    MIC_NO_PERMISSION(501, Level.ERROR, "Нет разрешения на микрофон",
        "Разрешите Dragon доступ к микрофону"),
    MIC_AUDIO_PROBLEM(502, Level.WARNING, "Проблема с микрофоном",
        "Проверьте пульт: питание и связь по Bluetooth"),

    // -------- Система --------
    SYS_ACCESSIBILITY_OFF(601, Level.WARNING, "Служба WelleZa TV выключена",
        "Без неё не работают кнопки пульта и голосовые «назад»/«домой»"),
    /**
     * This entry is also the target of "no_read_logs", which fromLegacy lists among the action
     * keys even though its number is in the 6xx range.
     */
    SYS_LOG_DENIED(602, Level.WARNING, "Нет доступа к системному журналу",
        "Без него кнопки пульта не вызывают Dragon"),
    SYS_LOG_READER_FAILED(603, Level.WARNING, "Чтение журнала прервалось"),
    SYS_NOT_HOME(604, Level.INFO, "WelleZa TV не выбран домашним экраном",
        "Назначьте Dragon в настройках приставки"),

    // -------- Сеть --------
    NET_OFFLINE(701, Level.WARNING, "Нет интернета",
        "Голос и онлайн-приложения работать не будут"),

    // -------- Устройство --------
    DEV_LOW_STORAGE(801, Level.WARNING, "Мало места на приставке",
        "Освободите место, иначе приложения могут не обновляться"),
    DEV_REMOTE_BATTERY_LOW(802, Level.WARNING, "Батарея пульта садится",
        "Замените батарейки в пульте");

    /** Код для показа на экране: D-101. */
    val code: String get() = "D-$number"

    /**
     * Declaration order sets ordinal: INFO is 0, WARNING is 1 and ERROR is 2. The health screen
     * sorts on these values, so reordering the constants changes the order in which issues are
     * shown.
     */
    enum class Level { INFO, WARNING, ERROR }

    /**
     * byNumber scans entries in declaration order and returns the first match. Every shown number
     * is distinct, so byNumber(402) gives ACT_MUTE_DENIED, and an unlisted number such as 999
     * gives null. fromLegacy returns null for a null key or any key not listed.
     */
    companion object {
        /** Найти код по номеру. */
        fun byNumber(number: Int): DragonCode? = entries.find { it.number == number }

        /** Из строкового кода исполнения — в [DragonCode], если он там есть. */
        fun fromLegacy(legacy: String?): DragonCode? = when (legacy) {
            // Микрофон.
            "no_permission" -> MIC_NO_PERMISSION
            "audio" -> MIC_AUDIO_PROBLEM

            // Речь.
            "no_match" -> SPEECH_NO_MATCH
            "timeout" -> SPEECH_TIMEOUT
            "empty_result" -> SPEECH_EMPTY
            "no_engine" -> SPEECH_UNAVAILABLE
            "busy" -> SPEECH_BUSY
            "network" -> SPEECH_NETWORK

            // Намерение.
            "intent_not_found" -> INTENT_UNKNOWN
            "ambiguous" -> INTENT_AMBIGUOUS

            // Приложения.
            "app_not_found" -> APP_NOT_FOUND
            "no_launch_intent" -> APP_NO_LAUNCH

            // Действия.
            "volume_denied" -> ACT_VOLUME_DENIED
            "mute_denied" -> ACT_MUTE_DENIED
            "settings_unavailable" -> ACT_SETTINGS_UNAVAILABLE
            "accessibility_off" -> ACT_BACK_NO_SERVICE
            "no_read_logs" -> SYS_LOG_DENIED

            else -> null
        }
    }
}
