package ru.welleza.launcher.diag

/**
 * Обнаруженная на сейчас проблема: код и необязательная
 * добавка-контекст вроде количества свободной памяти. Отпечаток — код + деталь,
 * так что новое событие того же типа со свежим значением считается новым.
 */
data class Issue(val code: DragonCode, val detail: String = "") {
    /**
     * Same code with a different detail gives a different fingerprint.
     */
    val fingerprint: String get() = "${code.number}:$detail"
}
