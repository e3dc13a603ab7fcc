package ru.welleza.launcher.commands

/**
 * Разобранная команда: намерение, его аргумент и исходная фраза.
 */
data class ParsedCommand(
    val intent: CommandIntent,
    /** "что" из одной фразы: имя приложения, уставка, задание… */
    val target: String? = null,
    /** Число шагов для команды. */
    val number: Int = 2,
    /** Нормализованная фраза (как распознали). */
    val rawText: String = "",
)
