package ru.welleza.launcher.assist

import android.content.Context
import java.io.File

/**
 * Назначения кнопок пульта — редактируемый файл `keys.txt`:
 *
 *   console_search=voice
 *   plus=favorites
 *   home=home
 *
 * Лежит во внешних файлах приложения. Кроме коротких имён кнопок
 * используются и коды вида `code:4062`.
 */
object KeyActions {

    const val FILE = "keys.txt"

    /**
     * Действия по числовым кодам кнопок; назначения Tv пропускаются.
     */
    fun codes(context: Context): Map<Int, KeyAction> = read(context)
        .filterValues { it != KeyAction.Tv }  // Tv не перехватываем
        .flatMap { (name, action) -> VoiceKeyBindings.codesFor(name).map { it to action } }
        .toMap()

    /** Разбор файла в распознанные коды. Неизвестные имена молча пропускаются. */
    fun parse(text: String): Map<Int, KeyAction> = parseNamed(text)
        .flatMap { (name, action) -> VoiceKeyBindings.codesFor(name).map { it to action } }
        .toMap()

    /**
     * Строки файла с сохранённым коротким именем для каждого действия.
     */
    fun parseNamed(text: String): LinkedHashMap<String, KeyAction> {
        val out = LinkedHashMap<String, KeyAction>()
        for (line in text.lines()) {
            // `#` starts a comment anywhere on the line, so a value cannot contain `#`.
            val clean = line.substringBefore('#').trim()
            if (clean.isBlank() || '=' !in clean) continue
            // Names are case-insensitive: "Plus = Favorites" is stored under "plus".
            val name = clean.substringBefore('=').trim().lowercase()
            val action = parseAction(clean.substringAfter('=').trim()) ?: continue
            // Names with no known codes are dropped here, so a mistyped name is never written
            // back.
            if (VoiceKeyBindings.codesFor(name).isEmpty()) continue
            // When a name repeats, the later line wins while the key keeps its first position.
            out[name] = action
        }
        return out
    }

    /** Полные назначения (короткое имя → действие): заводские, поверх них — из файла; при ошибке пусто. */
    fun read(context: Context): LinkedHashMap<String, KeyAction> {
        return try {
            defaults(context).also { d ->
                val file = File(context.getExternalFilesDir(null), FILE)
                if (file.exists()) {
                    // File entries override the defaults by name. Defaults not mentioned in the
                    // file stay in effect.
                    parseNamed(file.readText()).forEach { (name, action) -> d[name] = action }
                }
            }
        } catch (_: Exception) {
            // On any failure the result is empty, so no key is intercepted, not even the defaults.
            LinkedHashMap()
        }
    }

    /**
     * Заводские назначения для текущего профиля устройства; заданы только
     * для профиля "tcl".
     */
    fun defaults(context: Context): LinkedHashMap<String, KeyAction> = linkedMapOf<String, KeyAction>().also { out ->
        if (DeviceFace.current(context) == "tcl") {
            out["code:4062"] = KeyAction.Voice
            out["code:4001"] = KeyAction.Favorites
            out["code:4084"] = KeyAction.LastApp
            out["code:4137"] = KeyAction.Home
        }
    }

    /** Записывает назначения в файл; при пустом наборе файл удаляется. */
    fun write(context: Context, named: Map<String, KeyAction>) {
        val file = File(context.getExternalFilesDir(null), FILE)
        // Deleting the file makes the next `read` return only the defaults.
        if (named.isEmpty()) file.delete() else file.writeText(format(named))
    }

    fun format(named: Map<String, KeyAction>): String = buildString {
        // The header starts with `#`, so `parseNamed` skips it.
        appendLine("# Кнопки пульта → действие WelleZa TV. Правится в Сервисе → «Кнопки пульта».")
        named.forEach { (name, action) -> appendLine("$name=${action.describe()}") }
    }

    fun parseAction(value: String): KeyAction? = when (value.lowercase()) {
        "voice", "голос" -> KeyAction.Voice
        "favorites", "favourites", "избранное" -> KeyAction.Favorites
        "last", "last_app", "последнее" -> KeyAction.LastApp
        "home", "домой" -> KeyAction.Home
        "tv", "sber", "телевизору", "как было" -> KeyAction.Tv
        else -> if (value.lowercase().startsWith("app:")) {
            // The `app:` prefix is case-insensitive, and the package name is kept as written:
            // "APP: com.x" gives `App("com.x")`. A bare "app:" yields null, so that line is
            // skipped.
            value.substringAfter(':').trim().takeIf { it.isNotBlank() }?.let { KeyAction.App(it) }
        } else null
    }
}
