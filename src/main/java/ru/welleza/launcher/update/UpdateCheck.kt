package ru.welleza.launcher.update

/** Исход одной проверки. Ошибка сети — НЕ «обновлений нет»: см. UpdateChecker.due. */
sealed class UpdateCheck {
    data class Available(val info: UpdateInfo) : UpdateCheck()
    /** сервер ответил чисто: '{"status":"none"}' */
    object None : UpdateCheck()
    /** связь прошла, установлено не старее сайта — «нет новых» */
    data class UpToDate(val siteCode: Int?) : UpdateCheck()
    /** сервер/сеть не ответили по сути; due() после такого исхода
     *  повторяет проверку через час, а не через полный интервал */
    data class Failed(val reason: String) : UpdateCheck()
}
