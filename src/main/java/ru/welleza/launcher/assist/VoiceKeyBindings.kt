/*
 * Turns a free-form remote-key setting into a Binding. parse lowercases and splits the text into
 * tokens, and a "none" token anywhere gives an empty binding. Otherwise each token goes through
 * codesFor, which checks fixed words first and then the code:, f, button and bare-number forms.
 * The codes are collected into a set, and the assist flag is raised by any assist word.
 */
package ru.welleza.launcher.assist

import android.view.KeyEvent

/**
 * Разбор текстовой привязки клавиш пульта: слова и коды превращаются в набор кодов клавиш.
 */
object VoiceKeyBindings {

    /** Слова, при которых дополнительно включается рассылка assist. */
    private val ASSIST_TOKENS = setOf("assist", "салют", "помощник")

    /**
     * keys holds distinct key codes, and assistBroadcast is true only when an assist word was
     * present.
     */
    data class Binding(val keys: Set<Int>, val assistBroadcast: Boolean)

    // Слово -> коды клавиш; также поддерживаются "code:N", "f1".."f12", "button1".."button16" и числа 1..16.
    fun codesFor(n: String): List<Int> = when (n) {
        "assist", "помощник", "салют" -> listOf(KeyEvent.KEYCODE_SEARCH)
        "voice", "микрофон", "mic" ->
            listOf(KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_ASSIST)
        "netflix", "нетфликс" -> listOf(4062, 191, 199)
        "ivi", "иви" -> listOf(134)
        "vk", "вк" -> listOf(140)
        "tv", "тв" -> listOf(136)
        "kion", "кион" -> listOf(135)
        "okko", "окко" -> listOf(142)
        "rutube", "рутуб" -> listOf(138)
        "yellow", "жёлтая", "желтая" -> listOf(KeyEvent.KEYCODE_PROG_YELLOW)
        "green", "зелёная", "зеленая" -> listOf(KeyEvent.KEYCODE_PROG_GREEN)
        "red", "красная" -> listOf(KeyEvent.KEYCODE_PROG_RED)
        "blue", "синяя" -> listOf(KeyEvent.KEYCODE_PROG_BLUE)
        else -> when {
            // Any integer is accepted without a range check, and "code:abc" yields an empty list.
            n.startsWith("code:") -> listOfNotNull(n.removePrefix("code:").trim().toIntOrNull())
            // F1 through F12 are consecutive key codes, so "f3" maps to KEYCODE_F1 + 2.
            Regex("f([1-9]|1[0-2])").matches(n) -> listOf(KeyEvent.KEYCODE_F1 + n.drop(1).toInt() - 1)
            Regex("button([1-9]|1[0-6])").matches(n) -> listOf(KeyEvent.KEYCODE_BUTTON_1 + n.removePrefix("button").toInt() - 1)
            // A bare number shares the button mapping, so "5" equals "button5", while "0" or "17"
            // yields nothing.
            n.toIntOrNull() in 1..16 -> listOf(KeyEvent.KEYCODE_BUTTON_1 + n.toInt() - 1)
            else -> emptyList()
        }
    }

    /**
     * Разбирает текст привязки: слова разделяются запятыми, пробелами, ';' и переводами строк.
     * "none" отключает все клавиши.
     */
    fun parse(text: String): Binding {
        // Lowercasing first lets "RED" or "Красная" match the lowercase words in codesFor.
        val tokens = text.lowercase().split(',', ' ', ';', '\n', '\r', '\t').filter { it.isNotBlank() }
        // "none" overrides everything else, so "red none" gives no keys and no broadcast.
        if ("none" in tokens) return Binding(emptySet(), false)
        var broadcast = false
        val codes = buildList {
            for (t in tokens) {
                if (t in ASSIST_TOKENS) broadcast = true
                addAll(codesFor(t))
            }
        }
        // The set drops repeats, so "assist voice" keeps KEYCODE_SEARCH once, and empty text gives
        // an empty set with broadcast off.
        return Binding(codes.toSet(), broadcast)
    }
}
