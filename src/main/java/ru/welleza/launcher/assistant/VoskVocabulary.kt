package ru.welleza.launcher.assistant

import android.content.Context
import org.json.JSONArray
import ru.welleza.launcher.launcher.AppsRepository

/**
 * Ограниченный словарь для VOSK-распознавателя: базовые слова-команды
 * плюс слова из названий установленных приложений и служебный [unk].
 */
object VoskVocabulary {

    /** Лимит размера словаря по умолчанию. */
    private const val MAX_WORDS = 220

    /** Кэш последнего собранного словаря вместе с его лимитом. */
    @Volatile private var cached: Pair<Int, String>? = null

    /** Базовый набор слов-команд. */
    private val COMMAND_WORDS = listOf(
        // обращение к голосовому помощнику
        "дракон", "драгон",
        // открыть приложение
        "открой", "открыть", "открои", "запусти", "запустить", "включи", "включить", "давай", "покажи",
        // звук
        "громче", "погромче", "тише", "потише", "звук", "громкость", "прибавь", "убавь", "выключи",
        "верни", "замолчи",
        // управление воспроизведением
        "пауза", "паузу", "стоп", "останови", "продолжи", "продолжай", "дальше", "играй", "подожди",
        "следующий", "следующую", "серию", "серия", "предыдущий", "предыдущую", "перемотай",
        "отмотай", "вперед", "секунд", "минуту", "минут", "на", "с", "процентов", "десять",
        "пятнадцать", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят",
        "восемьдесят", "девяносто", "сто",
        // навигация
        "назад", "вернись", "домой", "главный", "экран", "вверх", "вниз", "влево", "вправо",
        "выбери", "нажми", "ок",
        // состояние и разделы лаунчера
        "состояние", "статус", "как", "дела", "тема", "оформление", "избранное", "настройки",
        "ярлыки",
        // согласие/несогласие
        "да", "нет", "ага", "угу", "неа", "не", "ну",
        // разговорные формы команд
        "давай", "давайте", "запускай", "запускаем", "открывай", "включай",
        // подтверждения, выбор и числительные
        "хорошо", "ладно", "ок", "верно", "точно", "этот", "это", "оно", "подходит", "другое",
        "другой", "следующий", "следующее", "мимо", "надо", "то", "один", "два", "три",
        "четыре", "пять", "шесть", "семь", "восемь", "девять", "первый", "второй", "третий",
        "четвёртый", "пятый", "первое", "второе", "третье", "номер",
    )

    /** Русское звучание латинских слов из названий приложений. */
    internal val LATIN_SOUNDS = mapOf(
        "youtube" to "ютуб", "rutube" to "рутуб", "kion" to "кион", "happ" to "хап",
        "vk" to "вконтакте", "tv" to "тиви",
        "browser" to "браузер", "filebrowser" to "файловый менеджер",
        "browsehere" to "браузер", "browsec" to "браузер",
        "adguard" to "адгард", "vpn" to "впн",
        "google" to "гугл", "play" to "плей", "netflix" to "нетфликс", "ivi" to "иви",
        "okko" to "окко", "wink" to "винк", "start" to "старт", "premier" to "премьер", "megogo" to "мегого",
    )

    fun build(context: Context): String = build(context, MAX_WORDS)

    /** Словарь для VOSK в виде JSON-массива; результат кэшируется по лимиту. */
    fun build(context: Context, limit: Int): String {
        // The cache is keyed by the limit alone: a later call with the same limit returns the
        // earlier string even if the installed apps have changed.
        cached?.let { if (it.first == limit) return it.second }
        val fresh = buildFresh(context, limit)
        cached = limit to fresh
        return fresh
    }

    private fun buildFresh(context: Context, limit: Int): String {
        // Insertion order keeps command words first, and repeats such as "давай" or "ок" are
        // stored once.
        val words = LinkedHashSet<String>()
        words += COMMAND_WORDS

        // Слова из названий установленных приложений, пока не достигнут лимит.
        try {
            // The limit is checked only before each app, so one app's words can push the set past
            // it, and the command words are always added in full.
            AppsRepository(context).loadLaunchable().forEach { app ->
                if (words.size < limit) words += wordsOf(app.label)
            }
        } catch (_: Exception) { /* без приложений словарь собирается из одних команд */ }

        val arr = JSONArray()
        words.filter { it.isNotBlank() }.forEach { arr.put(it) }
        // Appended after the limit check, so it is never displaced by app words.
        arr.put("[unk]") // служебный токен VOSK для неразобранных слов
        return arr.toString()
    }

    /**
     * Разбивает название приложения на слова: известные латинские слова заменяются
     * русским звучанием, кириллические остаются, прочие отбрасываются.
     */
    internal fun wordsOf(label: String): List<String> =
        label.lowercase().replace('ё', 'е')
            .split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotBlank() }
            .flatMap { w ->
                val ru = LATIN_SOUNDS[w]
                when {
                    // Multi-word sounds become separate entries, e.g. "filebrowser" gives
                    // "файловый" and "менеджер".
                    ru != null -> ru.split(" ")
                    // 'ё' was replaced above because it lies outside 'а'..'я'. A word with any
                    // Cyrillic letter is kept whole, e.g. "Кинопоиск HD" gives just "кинопоиск".
                    w.any { it in 'а'..'я' } -> listOf(w)
                    else -> emptyList()
                }
            }
}
