package ru.welleza.launcher.assist

/**
 * Связь набора меток marks с действием action.
 */
internal data class Trigger(val marks: List<String>, val action: KeyAction)
