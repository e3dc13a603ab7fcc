/*
 * Shows one card per candidate app, built from the package names passed in the launching intent,
 * and runs a voice yes/no dialog over the candidates one at a time. askAbout highlights a
 * candidate and speaks the question, then schedules listenForAnswer on the `ui` handler. The
 * speech callback picks a card, moves to the next candidate, or schedules another listen. Card
 * clicks and remote digits go straight to pick, which stops listening, launches the app and
 * finishes; stopListening clears every pending `ui` post, so no retry outlives the choice.
 */
package ru.welleza.launcher.commands

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.welleza.launcher.R
import ru.welleza.launcher.assistant.SpeechEngine
import ru.welleza.launcher.assistant.SwitchingSpeechEngine
import ru.welleza.launcher.assistant.VoskSpeechEngine
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.voice.Speaker

/**
 * Страница выбора, когда по запросу открыть приложение нашлось сразу
 * несколько подходящих.
 *
 * Голосовой диалог: по одному спрашиваем про каждый вариант и ждём да/нет.
 * «Да» — открываем то, что спросили. «Нет» — переходим к следующему варианту.
 * Исчерпали список без подтверждения — говорим об этом и оставляем пульт.
 * Номер приложения на карточке можно назвать голосом или нажать цифрой на пульте.
 */
class ChoiceActivity : Activity() {

    private lateinit var apps: AppsRepository
    private lateinit var speaker: Speaker
    private lateinit var log: DragonLog
    private lateinit var registry: CommandRegistry

    /**
     * Keeps the order of the EXTRA_PACKAGES list, minus any package that is not launchable. Spoken
     * numbers and digit keys index this filtered list, not the original one.
     */
    private var entries: List<AppEntry> = emptyList()

    private val ui = Handler(Looper.getMainLooper())
    private val cards = mutableListOf<View>()

    private var engine: SpeechEngine? = null
    /**
     * Guards against a second concurrent listen. After a result from the Vosk engine it stays
     * true, so queued listenForAnswer retries return at once while that engine keeps delivering
     * results.
     */
    private var listening = false

    /** До этого момента услышанное считаем эхом собственного вопроса. */
    private var deafUntil = 0L

    /** Индекс варианта, про который сейчас спрашиваем «это оно?». */
    private var current = 0

    /** Ошибки распознавания подряд; когда лимит исчерпан — остаётся только пульт. */
    private var attempts = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choice)

        apps = AppsRepository(this)
        speaker = Speaker(this)
        log = DragonLog(this)
        registry = CommandRegistry()

        val packages = intent.getStringArrayListExtra(EXTRA_PACKAGES).orEmpty()
        val spoken = intent.getStringExtra(EXTRA_SPOKEN).orEmpty()
        // A package repeated in the extra yields a repeated card, because the lookup maps every
        // occurrence.
        val known = apps.loadLaunchable().associateBy { it.packageName }
        entries = packages.mapNotNull { known[it] }

        // Nothing left to offer, so the activity closes without speaking.
        if (entries.isEmpty()) {
            finish()
            return
        }

        findViewById<TextView>(R.id.choiceTitle).text = if (spoken.isBlank()) {
            getString(R.string.choice_title)
        } else {
            getString(R.string.choice_title_spoken, spoken)
        }

        val row = findViewById<LinearLayout>(R.id.choiceRow)
        entries.forEachIndexed { index, entry ->
            val card = layoutInflater.inflate(R.layout.item_choice, row, false)
            card.findViewById<ImageView>(R.id.choiceIcon).setImageDrawable(entry.icon)
            card.findViewById<TextView>(R.id.choiceLabel).text = entry.label
            card.findViewById<TextView>(R.id.choiceNumber).text = (index + 1).toString()
            card.setOnClickListener { pick(index) }
            row.addView(card)
            cards += card
            // Posted so that focus is requested after the card has been attached and laid out.
            if (index == 0) card.post { card.requestFocus() }
        }

        askAbout(0)
    }

    /** Спросить про очередной вариант или, если они кончились, сказать об этом. */
    private fun askAbout(index: Int) {
        if (isFinishing) return
        current = index
        // Reached after the last candidate was rejected, e.g. index 3 with three entries; no
        // further listen is scheduled, so only the remote or touch remains.
        if (current >= entries.size) {
            // Ничего подходящего не вышло — говорим об этом и просим пульт.
            speaker.say(getString(R.string.choice_no_more))
            findViewById<TextView>(R.id.choiceHint).text = getString(R.string.choice_use_remote)
            log.event("choice_exhausted", true)
            return
        }
        // The error budget is per candidate; moving on restores it.
        attempts = 0
        highlight(current)
        speaker.say(getString(R.string.choice_ask_one, entries[current].label))
        // Worked timing: asked at t, the microphone opens at t+600 ms, and anything heard before
        // t+3200 ms counts as the question's own echo.
        deafUntil = System.currentTimeMillis() + ASK_DELAY_MS
        ui.postDelayed({ listenForAnswer() }, LISTEN_START_MS)
    }

    private fun listenForAnswer() {
        if (isFinishing || listening) return
        val hint = findViewById<TextView>(R.id.choiceHint)
        hint.text = getString(R.string.choice_listening_yes_no)

        // Only one engine at a time: a new one is made only after onError, or the result of a
        // one-shot engine, has released the previous one and set it to null.
        if (engine != null) return
        // The Vosk engine is preferred when available; otherwise the switching engine is used.
        val vosk = VoskSpeechEngine(this, log, true)
        engine = if (vosk.isAvailable()) vosk else SwitchingSpeechEngine(this, log)

        listening = true
        engine!!.listen(object : SpeechEngine.Callback {
            override fun onResult(texts: List<String>) {
                if (isFinishing) return
                // Only the continuous Vosk engine goes on listening after a result.
                if (engine !is VoskSpeechEngine) { listening = false; engine?.release(); engine = null }
                // Пока вопрос ещё звучит, микрофон слышит его самого — игнорируем.
                if (System.currentTimeMillis() < deafUntil) {
                    log.event("choice_self_heard", true)
                    // Listening resumes instead of treating the echo as an answer; the candidate
                    // stays the same.
                    ui.postDelayed({ listenForAnswer() }, RETRY_MS)
                    return
                }

                // Every recognition alternative is parsed, so a number in any of them can still be
                // used.
                val parsed = texts.map { registry.parse(it) }
                log.command(
                    texts.firstOrNull().orEmpty(),
                    parsed.firstOrNull()?.intent?.name ?: "NONE",
                    parsed.any {
                        it.intent == CommandIntent.CONFIRM ||
                            it.intent == CommandIntent.REJECT ||
                            it.intent == CommandIntent.PICK_NUMBER
                    },
                    false,
                    null,
                )

                // A spoken number wins over yes/no. An out-of-range number falls through: with
                // three cards, "five" parses to 5, which is outside 1..3, so the text is judged as
                // a yes/no answer instead.
                val picked = parsed.firstOrNull { it.intent == CommandIntent.PICK_NUMBER }?.number
                if (picked != null && picked in 1..entries.size) {
                    pick(picked - 1)
                    return
                }

                when (answerOf(texts)) {
                    true -> pick(current)
                    // "No" advances to the next candidate; past the end, askAbout announces that
                    // nothing is left.
                    false -> askAbout(current + 1)
                    null -> {
                        // Не разобрали ни «да», ни «нет» — просим повторить.
                        hint.text = getString(R.string.choice_repeat_yes_no)
                        ui.postDelayed({ listenForAnswer() }, RETRY_MS)
                    }
                }
            }

            override fun onError(code: String, humanText: String) {
                listening = false
                log.event("choice_listen_error", false, code)
                engine?.release()
                engine = null
                // Post-increment: errors seen with attempts at 0, 1 and 2 retry, and the fourth
                // error since the candidate was asked gives up on voice.
                if (attempts++ >= MAX_ATTEMPTS) {
                    hint.text = getString(R.string.choice_use_remote)
                    log.event("choice_voice_given_up", true)
                    return
                }
                hint.text = getString(R.string.choice_repeat_yes_no)
                ui.postDelayed({ listenForAnswer() }, RETRY_MS)
            }

            override fun onEndOfSpeech() = Unit
        })
    }

    /**
     * «Да» — true, «нет» или «это другое» — false, непонятно — null.
     *
     * Отрицание проверяем раньше подтверждения.
     */
    private fun answerOf(texts: List<String>): Boolean? {
        // Every alternative is split into letter-only words. For example, "Да, этот!" becomes "да"
        // and "этот"; empty pieces from leading punctuation are filtered out.
        val words = texts
            .flatMap { it.lowercase().normalize().split(Regex("[^\\p{L}]+")) }
            .filter { it.isNotBlank() }
        if (words.isEmpty()) return null
        // Checking rejection first means "не этот" returns false even though "этот" is a confirm
        // word.
        if (words.any { it in REJECT_WORDS }) return false
        if (words.any { it in CONFIRM_WORDS }) return true
        return null
    }

    /**
     * Folds ё into е so that spellings with either letter match the word sets.
     */
    private fun String.normalize(): String = replace('ё', 'е')

    private fun highlight(index: Int) {
        cards.forEachIndexed { i, card ->
            card.alpha = if (i == index) 1f else 0.35f
            if (i == index) card.post { card.requestFocus() }
        }
    }

    private fun pick(index: Int) {
        // An index past the list is ignored. For example, pressing 9 with three cards leaves the
        // dialog running.
        val entry = entries.getOrNull(index) ?: return
        stopListening()
        val launch = apps.launchIntent(entry)
        // Without a launch intent the activity still closes, and nothing is started.
        if (launch == null) {
            log.event("choice_launch_failed", false, "no_launch_intent")
            finish()
            return
        }
        log.event("choice_picked", true)
        // NEW_TASK starts the chosen app in its own task rather than in this activity's task.
        startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    private fun stopListening() {
        listening = false
        // Drops all pending listen retries; engine.stop does not clear `engine`, so onDestroy
        // still releases it.
        ui.removeCallbacksAndMessages(null)
        engine?.stop()
    }

    // --- Пульт ---

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9 -> {
                // KEYCODE_1 through KEYCODE_9 are consecutive, so key 1 maps to index 0, which
                // matches the number shown on the first card.
                pick(keyCode - KeyEvent.KEYCODE_1)
                true
            }
            KeyEvent.KEYCODE_BACK -> {
                stopListening()
                finish()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onDestroy() {
        stopListening()
        // Releases the engine after stopping it, since stopListening only stops it.
        engine?.release()
        speaker.release()
        super.onDestroy()
    }

    companion object {
        /**
         * The same keys are written by intentFor and read back in onCreate.
         */
        const val EXTRA_PACKAGES = "packages"
        const val EXTRA_SPOKEN = "spoken"

        /**
         * Matched against whole lowercased words, so the short word "это" confirms only as a
         * separate word.
         */
        private val CONFIRM_WORDS = setOf(
            "да", "ага", "угу", "давай", "давайте", "запускай", "открывай", "включай",
            "верно", "точно", "этот", "эта", "это", "оно", "подходит", "ок", "хорошо",
            "запускаем",
        )

        /**
         * The bare "не" makes any negated phrase a rejection.
         */
        private val REJECT_WORDS = setOf(
            "нет", "не", "неа", "другое", "другой", "другую", "следующий", "следующее",
            "дальше", "мимо", "пропусти", "неверно",
        )

        /**
         * The number of retries allowed after recognition errors before the hint switches to the
         * remote.
         */
        private const val MAX_ATTEMPTS = 3

        /** Сколько после вопроса считаем услышанное эхом, пока диктор договаривает. */
        private const val ASK_DELAY_MS = 3200L

        /** Задержка перед включением микрофона после вопроса. */
        private const val LISTEN_START_MS = 600L

        /**
         * The pause before listening again after an echo, an unclear answer or an error.
         */
        private const val RETRY_MS = 700L

        /**
         * Passes only package names; onCreate resolves them against the launchable apps again.
         * NEW_TASK allows starting it from a non-activity context.
         */
        fun intentFor(context: Context, entries: List<AppEntry>, spoken: String): Intent {
            return Intent(context, ChoiceActivity::class.java)
                .putStringArrayListExtra(EXTRA_PACKAGES, ArrayList(entries.map { it.packageName }))
                .putExtra(EXTRA_SPOKEN, spoken)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
