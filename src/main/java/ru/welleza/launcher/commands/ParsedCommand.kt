package ru.welleza.launcher.commands

/**
 * Разобранная команда: намерение, его аргумент и исходная фраза.
 */
data class ParsedCommand(
    val intent: CommandIntent,
    /** "что" из одной фразы: имя приложения, уставка, задание… */
    val argument: String? = null,
    /** Число шагов для команды. */
    val steps: Int = 2,
    /** Нормализованная фраза (как распознали). */
    val normalized: String = "",
)
