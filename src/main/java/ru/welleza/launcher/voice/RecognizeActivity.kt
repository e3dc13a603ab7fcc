package ru.welleza.launcher.voice

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import ru.welleza.launcher.R
import ru.welleza.launcher.assistant.SpeechEngine
import ru.welleza.launcher.assistant.SwitchingSpeechEngine
import ru.welleza.launcher.assistant.SystemSpeechEngine
import ru.welleza.launcher.assistant.VoskSpeechEngine
import ru.welleza.launcher.log.DragonLog

/**
 * Окно «слушаю» для ACTION_RECOGNIZE_SPEECH.
 *
 * Движок выбирается по engine-mode.txt: «sluzhba» — системная служба распознавания
 * с нашим окном, «vosk» — свой Vosk, иначе сначала пробуем чужое окно распознавания,
 * а не вышло — Vosk.
 *
 * Окончание записи (EXTRA_KONETS): по тишине, по второму нажатию OK
 * или по отпусканию OK (рация).
 */
class RecognizeActivity : Activity() {

    companion object {
        const val EXTRA_KONETS = "ru.welleza.speech.KONETS"
        const val KONETS_TISHINA = "tishina"
        const val KONETS_OTPUSKANIE = "otpuskanie"
        /** По умолчанию, если режим окончания не передан. */
        const val KONETS_VTOROE = "vtoroe"
        /** true → окончание по отпусканию, если EXTRA_KONETS не передан. */
        const val EXTRA_RATSIYA = "ru.welleza.speech.RATSIYA"

        /** Причина отказа в результате окна. */
        const val EXTRA_PRICHINA = "ru.welleza.speech.PRICHINA"

        /** Причины отказа (EXTRA_PRICHINA). */
        const val NE_RASSLYSHAL = "ne_rasslyshal"
        const val NELZYA = "nelzya"
        const val NE_GOTOVO = "ne_gotovo"

        /**
         * Если за это время OK так и не отпустили — перестаём ждать отпускания.
         */
        private const val ZHDEM_OTPUSKANIYA_MS = 1_500L

        /** Окошко после открытия, в которое нажатие OK игнорируется. */
        private const val NE_RANSHE_MS = 500L

        private const val ZAPROS_MIKROFON = 4102
        private const val ZAPROS_SISTEMNOE = 4101
    }

    private lateinit var status: TextView
    private lateinit var volna: VoiceLevelView
    private lateinit var polosa: ProgressBar
    private lateinit var panel: View
    private val log by lazy { DragonLog(this) }

    private var engine: VoskSpeechEngine? = null
    /** Системная служба распознавания (режим «sluzhba»). */
    private var sluzhba: SystemSpeechEngine? = null
    private var otdaliSistemnoy = false
    private var answered = false
    private var ratsiya = false
    private var otpustili = false
    private var konets = KONETS_TISHINA
    private var otkryto = 0L
    private var nagovoreno = 0f
    private var gotovy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recognize)

        status = findViewById(R.id.recognizeStatus)
        volna = findViewById(R.id.recognizeWave)
        polosa = findViewById(R.id.recognizeFill)
        panel = findViewById(R.id.recognizePanel)
        // Фокус на панель, чтобы нажатия D-pad доходили до окна.
        panel.isFocusableInTouchMode = true
        panel.isFocusable = true
        panel.requestFocus()

        // Цвет волны — из активной темы.
        TypedValue().also { t -> theme.resolveAttribute(R.attr.dragonAccent, t, true) }.let {
            // A non-zero resourceId means the attribute refers to a color resource. Otherwise data
            // holds the color value itself.
            volna.setColor(if (it.resourceId != 0) resources.getColor(it.resourceId) else it.data)
        }
        volna.setMode(VoiceLevelView.Mode.THINKING)
        status.setText(R.string.recognize_waking)
        status.postDelayed({
            // This only shows if the engine is still not ready and no answer has been given after
            // 2 s.
            if (!gotovy && !answered) status.setText(R.string.recognize_waking_long)
        }, 2_000L)

        // An explicit EXTRA_KONETS wins. Otherwise EXTRA_RATSIYA=true selects release, and
        // anything else selects a second press. The field's initial KONETS_TISHINA is always
        // overwritten here.
        konets = intent?.getStringExtra(EXTRA_KONETS)
            ?: if (intent?.getBooleanExtra(EXTRA_RATSIYA, false) == true) KONETS_OTPUSKANIE
               else KONETS_VTOROE
        ratsiya = konets == KONETS_OTPUSKANIE
        otkryto = SystemClock.elapsedRealtime()

        // Распознаём только русский: запрошен другой язык — отказ.
        val chuzhoyYazyk = intent?.getStringExtra(
            android.speech.RecognizerIntent.EXTRA_LANGUAGE
        ) ?: intent?.getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE).orEmpty()
        // A blank language passes. "ru-RU" and "RU" pass, while "en-US" is refused. EXTRA_LANGUAGE
        // takes precedence, and the preference is read only when it is absent.
        if (chuzhoyYazyk.isNotBlank() && !chuzhoyYazyk.startsWith("ru", ignoreCase = true)) {
            log.event("recognize_window", false, "chuzhoy_yazyk $chuzhoyYazyk")
            otkaz(NELZYA); return
        }

        // Режим «sluzhba»: системная служба распознавания в нашем окне.
        // Без разрешения на микрофон — спрашиваем его.
        if (rezhimDvizhka() == "sluzhba") {
            if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                log.event("recognize_sluzhba", false, "no_mic_permission_ask")
                // Below API 23 no runtime request is made. Execution falls through, skips the
                // other app's window because the mode is «sluzhba», and goes to Vosk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), ZAPROS_MIKROFON)
                    return
                }
            } else {
                val sistema = SystemSpeechEngine(this, chuzhoyYazyk.ifBlank { "ru-RU" }, true)
                if (sistema.isAvailable()) {
                    sluzhba = sistema
                    log.event("recognize_sluzhba", true, "start")
                    status.setText(R.string.recognize_podklyuchayu)
                    sistema.listen(slushatel())
                    return
                }
                log.event("recognize_sluzhba", false, "unavailable")
            }
        }

        // В остальных режимах, кроме «vosk», сначала отдаём запрос чужому окну распознавания.
        val kuda = if (rezhimDvizhka() == "vosk" || rezhimDvizhka() == "sluzhba") null
            else chuzhayaStranitsa()
        if (kuda != null && pozvatSistemnoe(kuda, chuzhoyYazyk)) return

        // Иначе — свой Vosk.
        val engine = VoskSpeechEngine(this, log, false, true, konets != KONETS_TISHINA)
        if (!engine.isAvailable()) {
            log.event("recognize_window", false, "no_model")
            otkaz(NELZYA); return
        }
        this.engine = engine

        // Рация: если OK так и не отпустили — больше отпускания не ждём.
        if (konets == KONETS_OTPUSKANIE) {
            // After 1500 ms with no release, ratsiya is cleared. From then on onKeyUp ignores OK
            // and only a second press or silence ends recording.
            status.postDelayed({
                if (!otpustili && !answered) {
                    ratsiya = false
                    log.event("recognize_window", true, "ratsiya_bez_otpuskaniya")
                }
            }, ZHDEM_OTPUSKANIYA_MS)
        }

        engine.listen(slushatel())
    }

    /** Общий обработчик для Vosk и системной службы. */
    private fun slushatel() = object : SpeechEngine.Callback {
        override fun onReady() {
            gotovy = true
            status.setText(R.string.recognize_speak)
            volna.setMode(VoiceLevelView.Mode.LISTENING)
        }

        override fun onEndOfSpeech() {
            status.setText(R.string.recognize_thinking)
            volna.setMode(VoiceLevelView.Mode.THINKING)
        }

        override fun onPartial(text: String): Boolean {
            if (text.isNotBlank()) status.text = text
            return false
        }

        override fun onLevel(rmsDb: Float) {
            volna.onRms(rmsDb)
            // Both engines report the wave's −2..10 band, which stands for −60..−20 dBFS.
            val db = (rmsDb + 2f) / 12f * 40f - 60f
            // Полоса копит громкость выше тишины (~−45 дБ), по 0–1 за замер, до 100.
            if (db > -45f) {
                // Each sample above −45 dB adds between 0 and 1. At −10 dB it adds 35/35 = 1, and
                // at −27.5 dB it adds 0.5. Levels at −10 dB and above count as 1.
                nagovoreno += ((db + 45f).coerceIn(0f, 35f) / 35f)
                // Scaled by 1.6, the bar fills at 62.5 accumulated, which is about 63 samples at
                // full loudness. It never decreases.
                polosa.progress = (nagovoreno * 1.6f).toInt().coerceAtMost(100)
            }
        }

        override fun onResult(texts: List<String>) {
            val slova = texts.filter { it.isNotBlank() }
            if (slova.isEmpty()) otkaz(NE_RASSLYSHAL) else gotovo(slova)
        }

        override fun onError(code: String, humanText: String) {
            log.event("recognize_window", false, code)
            // Ошибка модели или запуска — движок не готов; остальное — не расслышали.
            otkaz(when {
                // The error is classified by substring. Any code containing "model" or "start"
                // means the engine is not ready.
                code.contains("model") || code.contains("start") -> NE_GOTOVO
                else -> NE_RASSLYSHAL
            })
        }
    }

    // =========================================================================
    //  Режим движка из engine-mode.txt, по умолчанию «auto»
    // =========================================================================

    private fun rezhimDvizhka(): String = try {
        val f = File(getExternalFilesDir(null), SwitchingSpeechEngine.ENGINE_MODE_FILE)
        // A missing file or a read error gives "auto". The content is trimmed and lowercased, so
        // "Vosk\n" matches "vosk".
        if (f.isFile) f.readText().trim().lowercase() else "auto"
    } catch (_: Exception) { "auto" }

    /**
     * Первое чужое окно, принимающее ACTION_RECOGNIZE_SPEECH; null — если такого нет.
     */
    private fun chuzhayaStranitsa(): ComponentName? = try {
        packageManager.queryIntentActivities(android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
            .asSequence().map { it.activityInfo }.firstOrNull { it != null && it.packageName != packageName }
            ?.let { ComponentName(it.packageName, it.name) }
    } catch (_: Exception) { null }

    /**
     * Отдаём запрос чужому окну. true — запрос ушёл, ждём результата;
     * false — запустить не вышло.
     */
    private fun pozvatSistemnoe(kuda: ComponentName, yazyk: String): Boolean = try {
        startActivityForResult(
            android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .setComponent(kuda)
                .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, yazyk.ifBlank { "ru-RU" }),
            ZAPROS_SISTEMNOE)
        otdaliSistemnoy = true
        log.event("recognize_sistemnoe", true, "pozvali ${kuda.packageName}")
        // Свою панель прячем, пока открыто чужое окно.
        panel.alpha = 0f
        true
    } catch (e: Exception) {
        log.event("recognize_sistemnoe", false, e.javaClass.simpleName)
        // The panel is restored so it is visible during the Vosk fallback.
        panel.alpha = 1f
        false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        if (requestCode != ZAPROS_SISTEMNOE) { super.onActivityResult(requestCode, resultCode, data); return }
        // Cleared as soon as the other window returns, so that any later stop without an answer
        // cancels the request.
        otdaliSistemnoy = false
        val slova = data?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
            ?.filter { it.isNotBlank() } ?: emptyList()
        when {
            resultCode == RESULT_OK && slova.isNotEmpty() -> {
                // Only the words of the first hypothesis are counted, split on single spaces.
                log.event("recognize_sistemnoe", true, "slov=${slova.first().split(" ").size}")
                gotovo(slova)
            }
            resultCode == RESULT_OK -> { log.event("recognize_sistemnoe", false, "pusto"); otkaz(NE_RASSLYSHAL) }
            // Отмена — закрываемся без причины.
            else -> {
                log.event("recognize_sistemnoe", true, "otmena")
                // A user cancel carries no EXTRA_PRICHINA. This lets callers tell it apart from a
                // refusal made through otkaz.
                if (!answered) { answered = true; setResult(RESULT_CANCELED) }
                finish()
            }
        }
    }

    private fun gotovo(slova: List<String>) {
        // The first of gotovo, otkaz, back or stop sets the result. Later calls change nothing.
        if (answered) return
        answered = true
        log.event("recognize_window", true, "slov=${slova.first().split(" ").size}")
        setResult(RESULT_OK, android.content.Intent().putStringArrayListExtra(
            android.speech.RecognizerIntent.EXTRA_RESULTS, ArrayList(slova)))
        uletela()
    }

    /** Панель уезжает вверх и гаснет, затем окно закрывается. */
    private fun uletela() {
        // finish waits for the 220 ms animation. answered is already set, so OK presses during it
        // fall through to super.
        panel.animate()
            .translationY(-panel.height.toFloat())
            .alpha(0f)
            .setDuration(220)
            .withEndAction { finish() }
            .start()
    }

    private fun otkaz(prichina: String) {
        if (answered) return
        answered = true
        // Отказ: причина уходит в EXTRA_PRICHINA.
        setResult(RESULT_CANCELED, android.content.Intent().putExtra(EXTRA_PRICHINA, prichina))
        finish()
    }

    override fun onNewIntent(intent: android.content.Intent?) {
        // Повторный запуск не обрабатываем, только пишем в журнал.
        super.onNewIntent(intent)
        log.event("recognize_window", true, "povtor_otbroshen")
    }

    /**
     * Нажатие OK заканчивает запись. Автоповторы, нажатия сразу после открытия
     * и нажатия до готовности системной службы игнорируются.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Auto-repeats are consumed before any other check. Holding OK in walkie-talkie mode
        // therefore never ends the recording or reaches super.
        if (event != null && event.repeatCount > 0) return true
        val ok = keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == android.view.KeyEvent.KEYCODE_ENTER
                || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        val skoroOk = SystemClock.elapsedRealtime() - otkryto
        return when {
            !ok -> super.onKeyDown(keyCode, event)
            answered -> super.onKeyDown(keyCode, event)
            // Any OK pressed within 500 ms of onCreate is swallowed and has no effect.
            skoroOk < NE_RANSHE_MS -> true
            // Only the system service is gated on readiness. With Vosk, OK ends recording even
            // before onReady.
            sluzhba != null && !gotovy -> {
                log.event("recognize_window", true, "ok_do_gotovnosti_proignorirovan")
                true
            }
            else -> {
                log.event("recognize_window", true, "vtoroe_nazhatie")
                engine?.zakonchitSeychas()
                sluzhba?.zakonchitSeychas()
                true
            }
        }
    }

    /**
     * Рация: OK отпустили — заканчиваем запись.
     */
    override fun onKeyUp(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        val ok = keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == android.view.KeyEvent.KEYCODE_ENTER
                || keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        return when {
            // Release ends recording only while ratsiya is still true.
            !ratsiya || !ok || answered -> super.onKeyUp(keyCode, event)
            else -> {
                otpustili = true
                log.event("recognize_window", true, "otpustili")
                engine?.zakonchitSeychas()
                sluzhba?.zakonchitSeychas()
                true
            }
        }
    }

    override fun onBackPressed() {
        if (!answered) {
            answered = true
            setResult(RESULT_CANCELED)
        }
        super.onBackPressed()
    }

    /**
     * Ответа ещё нет — просим движки закончить сразу; ответ уже есть — останавливаем.
     */
    override fun onPause() {
        super.onPause()
        // Before an answer exists the engines are asked to finish now rather than stopped. After
        // an answer they are only stopped.
        if (!answered) engine?.otdatSeychas() else engine?.stop()
        if (!answered) sluzhba?.zakonchitSeychas() else sluzhba?.stop()
    }

    /**
     * Ушли в фон без ответа и не ради чужого окна распознавания — отменяем.
     */
    override fun onStop() {
        super.onStop()
        // The activity stops while another app's recognition window is in front. Without the
        // otdaliSistemnoy check it would cancel itself before onActivityResult could deliver that
        // window's answer. recreate() after the microphone grant stops it too, and must not cancel.
        if (!answered && !otdaliSistemnoy && !isChangingConfigurations) { answered = true; setResult(RESULT_CANCELED); finish() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Vosk is only stopped, while the system service is released.
        engine?.stop(); engine = null
        sluzhba?.release(); sluzhba = null
    }

    /**
     * Разрешение на микрофон для режима «sluzhba»: дали — пересоздаём окно, нет — отказ.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != ZAPROS_MIKROFON) return
        val daet = grantResults.isNotEmpty() &&
            grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
        log.event("recognize_sluzhba", daet, if (daet) "mic_granted" else "mic_denied")
        // recreate runs onCreate again with the permission now granted, and all fields start
        // fresh.
        if (daet) recreate() else otkaz(NELZYA)
    }
}
