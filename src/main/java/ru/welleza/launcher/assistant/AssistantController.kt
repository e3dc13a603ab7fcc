package ru.welleza.launcher.assistant

import android.app.Activity
import android.os.Handler
import android.os.Looper
import ru.welleza.launcher.commands.CommandExecutor
import ru.welleza.launcher.commands.CommandIntent
import ru.welleza.launcher.commands.CommandRegistry
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.voice.Speaker

/**
 * Голосовой ассистент главного экрана: слушает, разбирает фразу, выполняет команду
 * и отвечает вслух. Состояния уходят в [onState], уровень микрофона — в [onLevel],
 * услышанное — в [onHeard].
 */
class AssistantController(
    private val activity: Activity,
    private val registry: CommandRegistry,
    private val executor: CommandExecutor,
    private val speaker: Speaker,
    private val log: DragonLog,
    private val onState: (AssistantState, String?) -> Unit,
    private val onHeard: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
) {
    private val engine: SpeechEngine = SwitchingSpeechEngine(activity, log)
    private val sessions = SessionGate()
    private val ui = Handler(Looper.getMainLooper())
    private val listenAgain = Runnable { startListening() }

    /** Начать слушать команду. */
    fun startListening() {
        ui.removeCallbacks(listenAgain)
        // The assistant's own voice must not reach the microphone.
        speaker.hush()
        val session = sessions.begin()
        log.event("assistant_listen", true)
        engine.listen(object : SpeechEngine.Callback {
            override fun onReady() { if (sessions.accepts(session)) onState(AssistantState.LISTENING, null) }
            override fun onLevel(rmsDb: Float) { if (sessions.accepts(session)) onLevel.invoke(rmsDb) }

            /** Живой текст — на экран; «готовая команда» позволяет офлайн-движку закончить раньше. */
            override fun onPartial(text: String): Boolean {
                if (!sessions.accepts(session)) return false
                onHeard(text)
                // An app name may still be growing ("открой кино" → "открой кинопоиск"), so only
                // the other commands count as complete.
                val intent = registry.parse(text).intent
                return intent != CommandIntent.UNKNOWN && intent != CommandIntent.OPEN_APP
            }

            override fun onEndOfSpeech() { if (sessions.accepts(session)) onState(AssistantState.THINKING, null) }
            override fun onNotice(text: String) { if (sessions.accepts(session)) onState(AssistantState.ERROR, text) }

            override fun onResult(texts: List<String>) {
                if (!sessions.accepts(session)) return
                sessions.cancel()
                handle(texts)
            }

            override fun onError(code: String, humanText: String) {
                if (!sessions.accepts(session)) return
                sessions.cancel()
                log.event("assistant_speech_error", false, code)
                onState(AssistantState.ERROR, humanText)
            }
        })
    }

    /** Прервать прослушивание и вернуться в покой. */
    fun stopListening() {
        ui.removeCallbacks(listenAgain)
        sessions.cancel()
        engine.stop()
        onState(AssistantState.IDLE, null)
    }

    /** Освободить движок (экран закрывается). */
    fun release() {
        ui.removeCallbacksAndMessages(null)
        sessions.cancel()
        engine.release()
    }

    private fun handle(texts: List<String>) {
        val heard = texts.firstOrNull { it.isNotBlank() }
        if (heard == null) {
            log.event("assistant_speech_error", false, "empty_result")
            onState(AssistantState.ERROR, null)
            return
        }
        onHeard(heard)
        onState(AssistantState.THINKING, null)
        // The recognizer may offer several hypotheses; the first one that is a command wins.
        val parsed = texts.asSequence().map { registry.parse(it) }.firstOrNull { it.intent != CommandIntent.UNKNOWN }
            ?: registry.parse(heard)
        val result = executor.execute(parsed)
        speaker.say(result.say)
        log.command(heard, parsed.intent.name, parsed.intent != CommandIntent.UNKNOWN, result.ok, result.errorCode)
        onState(if (result.ok) AssistantState.RESULT else AssistantState.ERROR, result.say)
        // The answer is heard out before the microphone opens again.
        if (result.expectsAnswer) ui.postDelayed(listenAgain, ANSWER_PAUSE_MS + result.say.length * MS_PER_CHAR)
    }

    private companion object {
        const val ANSWER_PAUSE_MS = 600L
        /** Примерно столько диктор тратит на букву. */
        const val MS_PER_CHAR = 70L
    }
}
