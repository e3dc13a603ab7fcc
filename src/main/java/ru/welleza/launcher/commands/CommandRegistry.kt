/*
 * Turns a spoken phrase into a ParsedCommand carrying an intent and, where the intent needs one, a
 * number or a target string. parse first runs the phrase through normalize. It then checks, in a
 * fixed order, whole-phrase confirm and reject words, bare list-number picks, and finally the
 * ordered rule table; the first hit wins, and a phrase that hits nothing becomes UNKNOWN. All the
 * tables are fixed at construction and only read afterwards.
 */
package ru.welleza.launcher.commands

import java.util.Locale

class CommandRegistry {
    /**
     * normalize compares these against whole tokens, and only at the start of the phrase, so
     * "дракон дракон пауза" loses both and becomes "пауза".
     */
    private val wakeWords = listOf("дракон", "dragon", "драгон")
    /**
     * These are dropped wherever they occur as a whole token, not only at the start, so a later
     * "а" or "ну" vanishes too.
     */
    private val fillerWords = setOf("пожалуйста", "будь", "добр", "мне", "ка", "ну", "а")

    /**
     * The ^ and $ anchors mean a phrase counts as a pick only if it consists of an optional verb
     * followed by the number word. For example, "давай второй" gives 2, while "второй сезон"
     * matches nothing here.
     */
    private fun numberRule(variants: String) = Regex("^(давай[\\p{L}\\p{N}_]*|запусти[\\p{L}\\p{N}_]*|открой[\\p{L}\\p{N}_]*|открыть|включи[\\p{L}\\p{N}_]*|нажми|номер)?\\s*($variants)$")

    private val numberWords = listOf(
        numberRule("перв[\\p{L}\\p{N}_]*|один|раз|1") to 1,
        numberRule("втор[\\p{L}\\p{N}_]*|два|две|2") to 2,
        numberRule("трет[\\p{L}\\p{N}_]*|три|3") to 3,
        numberRule("четв[её]рт[\\p{L}\\p{N}_]*|четыре|4") to 4,
        numberRule("пят[\\p{L}\\p{N}_]*|пять|5") to 5
    )

    /**
     * The patterns are tried in list order, and the first pattern that finds a match decides the
     * intent.
     */
    private data class Rule(val intent: CommandIntent, val patterns: List<Regex>)

    /**
     * Rule order matters because most patterns are unanchored and parse takes the first rule with
     * a match. VOLUME_SET sits before VOLUME_UP, and OPEN_APP comes last so that phrases like
     * "включи звук" reach UNMUTE and "включи следующую" reaches NEXT before the generic "включ…
     * <app>" pattern.
     */
    private val rules = listOf(
        Rule(
            CommandIntent.VOLUME_SET,
            listOf(
                Regex("громкост[\\p{L}\\p{N}_]*\\s+(на\\s+)?(?<n>\\d{1,3})"),
                Regex("(продолж[\\p{L}\\p{N}_]*|включ[\\p{L}\\p{N}_]*|сдела[\\p{L}\\p{N}_]*)\\s+(с\\s+)?громкост[\\p{L}\\p{N}_]*\\s+(?<n>\\d{1,3})"),
                Regex("(звук|громкост[\\p{L}\\p{N}_]*)\\s+(на\\s+)?(?<n>\\d{1,3})\\s*(процент[\\p{L}\\p{N}_]*)?")
            )
        ),
        Rule(
            CommandIntent.SEEK_FORWARD,
            listOf(
                Regex("перемот[\\p{L}\\p{N}_]*\\s+(на\\s+)?(?<n>\\d{1,3})?\\s*(секунд[\\p{L}\\p{N}_]*|минут[\\p{L}\\p{N}_]*)?\\s*вперед"),
                Regex("(?!.*назад)(вперед|промотай|перемотай)\\s+(на\\s+)?(?<n>\\d{1,3})\\s*(секунд[\\p{L}\\p{N}_]*|минут[\\p{L}\\p{N}_]*)")
            )
        ),
        Rule(
            CommandIntent.SEEK_BACK,
            listOf(
                Regex("перемот[\\p{L}\\p{N}_]*\\s+(на\\s+)?(?<n>\\d{1,3})?\\s*(секунд[\\p{L}\\p{N}_]*|минут[\\p{L}\\p{N}_]*)?\\s*назад"),
                Regex("отмота[\\p{L}\\p{N}_]*(\\s+(на\\s+)?(?<n>\\d{1,3}))?")
            )
        ),
        Rule(
            CommandIntent.NEXT,
            listOf(
                Regex("^следующ[\\p{L}\\p{N}_]*(\\s+(серия|серию|трек|видео|ролик|глава|главу))?\$"),
                Regex("(включ[\\p{L}\\p{N}_]*|перейди|переключ[\\p{L}\\p{N}_]*)\\s+(на\\s+)?следующ[\\p{L}\\p{N}_]*")
            )
        ),
        Rule(
            CommandIntent.PREVIOUS,
            listOf(
                Regex("^предыдущ[\\p{L}\\p{N}_]*(\\s+(серия|серию|трек|видео|ролик))?\$"),
                Regex("(включ[\\p{L}\\p{N}_]*|перейди|переключ[\\p{L}\\p{N}_]*)\\s+(на\\s+)?предыдущ[\\p{L}\\p{N}_]*")
            )
        ),
        Rule(
            CommandIntent.VOLUME_UP,
            listOf(
                Regex("сдела[\\p{L}\\p{N}_]*\\s+(по)?громче"),
                Regex("(по)?громче"),
                Regex("громкост[\\p{L}\\p{N}_]*\\s+(вверх|выше|больше)"),
                Regex("прибав[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)?"),
                Regex("добав[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)"),
                Regex("увелич[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)")
            )
        ),
        Rule(
            CommandIntent.VOLUME_DOWN,
            listOf(
                Regex("сдела[\\p{L}\\p{N}_]*\\s+(по)?тише"),
                Regex("(по)?тише"),
                Regex("громкост[\\p{L}\\p{N}_]*\\s+(вниз|ниже|меньше)"),
                Regex("убав[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)?"),
                Regex("уменьш[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)"),
                Regex("опусти[\\p{L}\\p{N}_]*\\s+(звук|громкост[\\p{L}\\p{N}_]*)")
            )
        ),
        Rule(
            CommandIntent.MUTE,
            listOf(
                Regex("выключ[\\p{L}\\p{N}_]*\\s+звук"),
                Regex("убер[\\p{L}\\p{N}_]*\\s+звук"),
                Regex("без\\s+звука"),
                Regex("замолчи")
            )
        ),
        Rule(CommandIntent.UNMUTE, listOf(Regex("включ[\\p{L}\\p{N}_]*\\s+звук"), Regex("верн[\\p{L}\\p{N}_]*\\s+звук"))),
        Rule(CommandIntent.PAUSE, listOf(
            Regex("пауза"),
            Regex("постав[\\p{L}\\p{N}_]*\\s+на\\s+паузу"),
            Regex("останов[\\p{L}\\p{N}_]*"),
            Regex("стоп"),
            Regex("подожди")
        )),
        Rule(
            CommandIntent.PLAY,
            listOf(
                Regex("продолж[\\p{L}\\p{N}_]*"),
                Regex("продолжай"),
                Regex("^(включи|играй|пуск)$"),
                Regex("дальше"),
                Regex("играй"),
                Regex("воспроизвед[\\p{L}\\p{N}_]*"),
                Regex("сними\\s+с\\s+паузы")
            )
        ),
        Rule(
            CommandIntent.OPEN_SETTINGS,
            listOf(Regex("(открой|запусти|покажи)\\s+настройки"), Regex("настройки"))
        ),
        Rule(
            CommandIntent.GO_HOME,
            listOf(Regex("домой"), Regex("на\\s+главн[\\p{L}\\p{N}_]*"), Regex("главн[\\p{L}\\p{N}_]*\\s+экран"), Regex("назад\\s+в\\s+меню"))
        ),
        Rule(CommandIntent.GO_BACK, listOf(Regex("верни[\\p{L}\\p{N}_]*\\s+назад"), Regex("назад"), Regex("обратно"))),
        Rule(
            CommandIntent.OPEN_FAVORITES,
            listOf(
                Regex("избранн[\\p{L}\\p{N}_]*"),
                Regex("любим[\\p{L}\\p{N}_]*"),
                Regex("быстр[\\p{L}\\p{N}_]*\\s+запуск")
            )
        ),
        Rule(
            CommandIntent.OPEN_ALL_APPS,
            listOf(
                Regex("все\\s+(приложени[\\p{L}\\p{N}_]*|программ[\\p{L}\\p{N}_]*)"),
                Regex("список\\s+(приложени[\\p{L}\\p{N}_]*|программ[\\p{L}\\p{N}_]*)"),
                Regex("(покажи|открой)\\s+приложени[\\p{L}\\p{N}_]*")
            )
        ),
        Rule(
            CommandIntent.TILE_SIZE,
            listOf(
                Regex("ярлык[\\p{L}\\p{N}_]*\\s+(?<app>.+)"),
                Regex("(значк[\\p{L}\\p{N}_]*|плитк[\\p{L}\\p{N}_]*)\\s+(?<app>.+)"),
                Regex("(?<app>[\\p{L}\\p{N}_]+)\\s+в\\s+ряд")
            )
        ),
        Rule(
            CommandIntent.CHANGE_THEME,
            listOf(
                Regex("(смени|поменяй|другое|следующее|переключи)\\s+(тему|оформлени[\\p{L}\\p{N}_]*|стиль|вид)(\\s+(?<app>.+))?"),
                Regex("(тема|оформлени[\\p{L}\\p{N}_]*|стиль)\\s+(?<app>.+)"),
                Regex("(смени|поменяй)\\s+(цвет[\\p{L}\\p{N}_]*|расцветк[\\p{L}\\p{N}_]*)(\\s+(?<app>.+))?")
            )
        ),
        // Above HEALTH, whose bare «состояние» would take «состояние системы» first.
        Rule(
            CommandIntent.DIAGNOSTICS,
            listOf(
                Regex("диагностик[\\p{L}\\p{N}_]*"),
                Regex("состояни[\\p{L}\\p{N}_]*\\s+(приставки|системы)"),
                Regex("ты\\s+как")
            )
        ),
        Rule(
            CommandIntent.HEALTH,
            listOf(
                Regex("состояни[\\p{L}\\p{N}_]*"),
                Regex("что\\s+не\\s+так"),
                Regex("вс[её]\\s+(ли\\s+)?в\\s+порядке"),
                Regex("есть\\s+ли\\s+проблем[\\p{L}\\p{N}_]*")
            )
        ),
        Rule(CommandIntent.HELP, listOf(Regex("помощь"), Regex("что\\s+ты\\s+умеешь"), Regex("помоги"), Regex("команды"))),
        Rule(
            CommandIntent.OPEN_APP,
            listOf(
                Regex("(откро[\\p{L}\\p{N}_]*|открыва[\\p{L}\\p{N}_]*|открыть|крой[\\p{L}\\p{N}_]*)\\s+(?<app>.+)"),
                Regex("(запуст[\\p{L}\\p{N}_]*|запуска[\\p{L}\\p{N}_]*|опуст[\\p{L}\\p{N}_]*|пуст[\\p{L}\\p{N}_]*)\\s+(?<app>.+)"),
                Regex("(включ[\\p{L}\\p{N}_]*)\\s+(?<app>.+)"),
                Regex("(покажи[\\p{L}\\p{N}_]*|показать|давай|хочу|смотреть)\\s+(?<app>.+)")
            )
        )
    )

    /**
     * parse looks up the whole trimmed target as an exact key, so "плей маркет" maps to "google
     * play", but "открой маркет сейчас" keeps "маркет сейчас" unchanged.
     */
    private val appAliases = mapOf(
        "браузер" to "browser",
        "интернет" to "browser",
        "плей маркет" to "google play",
        "маркет" to "google play",
        "магазин приложений" to "google play",
        "кинотеатр" to "кино",
        "проводник" to "file"
    )

    fun parse(rawText: String): ParsedCommand {
        val text = normalize(rawText)
        // Input made only of punctuation, wake words or filler words ends up here.
        if (text.isEmpty()) return ParsedCommand(CommandIntent.UNKNOWN, rawText = text)

        // Both word lists are anchored, so they fire only on a single short reply. For example,
        // "дальше" alone is REJECT, not PLAY, and "следующий" alone is REJECT, while "следующая
        // серия" reaches NEXT.
        if (CONFIRM_WORDS.matches(text)) return ParsedCommand(CommandIntent.CONFIRM, rawText = text)
        if (REJECT_WORDS.matches(text)) return ParsedCommand(CommandIntent.REJECT, rawText = text)

        // This runs before the rule table, so "запусти третий" is PICK_NUMBER 3 rather than
        // OPEN_APP with the target "третий".
        for ((regex, number) in numberWords) {
            if (regex.containsMatchIn(text)) {
                return ParsedCommand(CommandIntent.PICK_NUMBER, number = number, rawText = text)
            }
        }

        for (rule in rules) {
            for (pattern in rule.patterns) {
                // find searches anywhere in the text unless the pattern has its own anchors. When
                // a case below does not return, the loop goes on to the next pattern and then to
                // later rules.
                val match = pattern.find(text) ?: continue
                when (rule.intent) {
                    // The target is the whole normalized phrase, not the captured app group.
                    CommandIntent.TILE_SIZE ->
                        return ParsedCommand(CommandIntent.TILE_SIZE, target = text, rawText = text)
                    // A missing app group, or one that is blank after trimming, gives a null
                    // target.
                    CommandIntent.CHANGE_THEME ->
                        return ParsedCommand(
                            CommandIntent.CHANGE_THEME,
                            target = match.groups["app"]?.value?.trim()?.ifEmpty { null },
                            rawText = text
                        )
                    CommandIntent.OPEN_APP -> {
                        val target = match.groups["app"]?.value?.trim().orEmpty()
                        // If the alias lookup misses, the captured text is used as it stands. An
                        // empty result does not return, so matching goes on with the next pattern.
                        val normalized = appAliases[target] ?: target
                        if (normalized.isNotEmpty()) {
                            return ParsedCommand(CommandIntent.OPEN_APP, target = normalized, rawText = text)
                        }
                    }
                    // Up to three digits are captured and then clamped, so "громкость 150" gives
                    // 100.
                    CommandIntent.VOLUME_SET -> {
                        val n = match.groups["n"]?.value?.toIntOrNull()
                        if (n != null) {
                            return ParsedCommand(
                                CommandIntent.VOLUME_SET,
                                number = n.coerceIn(0, 100),
                                rawText = text
                            )
                        }
                    }
                    CommandIntent.SEEK_FORWARD, CommandIntent.SEEK_BACK -> {
                        // The amount defaults to 10 when no number was spoken, as in a bare
                        // "отмотай".
                        var amount = match.groups["n"]?.value?.toIntOrNull() ?: 10
                        // This checks the whole phrase, not just the matched part. For example,
                        // "перемотай на 5 минут вперед" gives 300, and "перемотай 90 минут вперед"
                        // gives 5400, which is clamped to 3600.
                        val isMinutes = text.contains("минут")
                        if (isMinutes) amount *= 60
                        return ParsedCommand(
                            rule.intent,
                            number = amount.coerceIn(1, 3600),
                            rawText = text
                        )
                    }
                    else ->
                        return ParsedCommand(rule.intent, number = extractSteps(text), rawText = text)
                }
            }
        }

        return ParsedCommand(CommandIntent.UNKNOWN, rawText = text)
    }

    private val CONFIRM_WORDS = Regex("^(да|ага|угу|давай|запускай|открывай|включай|верно|точно|этот|это|оно|подходит)$")
    /**
     * The entry "следующ[…]+" needs at least one letter after the stem, so the whole word must be
     * a form of "следующ…".
     */
    private val REJECT_WORDS = Regex("^(нет|не|неа|не\\s+то|не\\s+надо|другое|другой|дальше|следующ[\\p{L}\\p{N}_]+|мимо|не\\s+подходит)$")

    /**
     * Reads one or two digits after "на" and clamps them to 1..10, or returns 2 when there are
     * none. For example, "тише на 30" gives 10, and "сделай громче" gives 2.
     */
    private fun extractSteps(text: String): Int {
        return Regex("на\\s+(\\d{1,2})").find(text)?.groupValues?.get(1)?.toInt()?.coerceIn(1, 10) ?: 2
    }

    // Lowercases, strips punctuation, leading wake words and filler words
    private fun normalize(raw: String): String {
        // ё is folded before cleaning because the character class below lists only а-я, which does
        // not include ё. Without this step, words spelled with ё would be split apart.
        val lower = raw.lowercase(Locale.ROOT).replace('ё', 'е')
        // Every character outside Cyrillic а-я, Latin a-z, digits and whitespace becomes a space,
        // so "стоп!" becomes "стоп" after splitting.
        val cleaned = lower.replace(Regex("[^а-яa-z0-9\\s]"), " ")
        var parts = cleaned.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Wake words are only stripped while they lead the phrase, so a "dragon" later on stays in
        // the text and may become part of an app target.
        while (parts.isNotEmpty() && wakeWords.contains(parts.first())) {
            parts = parts.drop(1)
        }
        // Tokens are rejoined with single spaces, which the multi-word alias keys and the \s+
        // patterns rely on.
        return parts.filterNot { fillerWords.contains(it) }.joinToString(" ")
    }
}
