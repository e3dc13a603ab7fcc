package ru.welleza.launcher.commands

/**
 * Результат выполнения команды: [ParsedCommand] — что распознали,
 * [ExecResult] — чем ответили.
 */
data class ExecResult(
    /** Вышла ли цепочка целиком (иначе — честное «не вышло»). */
    val ok: Boolean,
    /** Что сказать. */
    val say: String,
    /** Код ошибки или null. */
    val errorCode: String? = null,
    /** true — реплика ждёт ответа. */
    val expectsAnswer: Boolean = false,
)
