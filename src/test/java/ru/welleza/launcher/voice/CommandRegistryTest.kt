/*
 * Feeds Russian phrases into CommandRegistry.parse and checks the intent plus, where given, the
 * number and target; it also checks how AppNameMatcher ranks spoken names against app labels in
 * both alphabets.
 */
package ru.welleza.launcher.voice

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.welleza.launcher.commands.CommandIntent
import ru.welleza.launcher.commands.CommandRegistry
import ru.welleza.launcher.launcher.AppNameMatcher

/** Разбор фраз, где регистр ошибался или падал, и сопоставление имён приложений. */
class CommandRegistryTest {
    private val registry = CommandRegistry()

    /**
     * number and target are compared only when passed, so a null argument means not checked, not
     * must be null; the phrase is the assertion message.
     */
    private fun check(phrase: String, intent: CommandIntent, number: Int? = null, target: String? = null) {
        val parsed = registry.parse(phrase)
        assertEquals(phrase, intent, parsed.intent)
        if (number != null) assertEquals(phrase, number, parsed.number)
        if (target != null) assertEquals(phrase, target, parsed.target)
    }

    @Test fun seekingPhrases() {
        check("отмотай на 20", CommandIntent.SEEK_BACK, 20)
        // With no amount given, a seek defaults to 10.
        check("отмотай", CommandIntent.SEEK_BACK, 10)
        check("перемотай на 30 секунд назад", CommandIntent.SEEK_BACK, 30)
        // Without a backward word, the direction is forward.
        check("перемотай на 30 секунд", CommandIntent.SEEK_FORWARD, 30)
        check("перемотка назад", CommandIntent.SEEK_BACK, 10)
        check("перемотка минуту вперед", CommandIntent.SEEK_FORWARD, 600)
        check("назад", CommandIntent.GO_BACK)
    }

    @Test fun themePhrases() {
        check("смени тему", CommandIntent.CHANGE_THEME)
        // The null target is checked directly, because check skips null arguments.
        assertEquals(null, registry.parse("смени тему").target)
        check("поменяй цвет", CommandIntent.CHANGE_THEME)
        // The target keeps the preposition as spoken.
        check("смени тему на детскую", CommandIntent.CHANGE_THEME, target = "на детскую")
    }

    @Test fun spokenNamesFindLatinLabels() {
        val labels = listOf("YouTube Kids", "Rutube", "YouTube", "Google Play Store", "Кинопоиск", "Погода")
        // A Cyrillic spelling matches Latin labels; the label matching the name fully ranks before
        // the longer label that contains it.
        assertEquals(listOf("YouTube", "YouTube Kids"), AppNameMatcher.find("ютуб", labels).map { it.label })
        assertEquals("Rutube", AppNameMatcher.find("рутюб", labels).first().label)
        assertEquals("YouTube", AppNameMatcher.find("YouTube", labels).first().label)
        assertEquals(listOf("Google Play Store"), AppNameMatcher.find("google play", labels).map { it.label })
        assertEquals(listOf("Кинопоиск"), AppNameMatcher.find("кино", labels).map { it.label })
        // When no label fits, the result is empty rather than a nearest guess.
        assertEquals(emptyList<AppNameMatcher.Match>(), AppNameMatcher.find("нетфликс", labels))
    }
}
