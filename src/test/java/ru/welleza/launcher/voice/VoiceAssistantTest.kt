/*
 * Runs the home screen's voice path under Robolectric with a TV landscape configuration. The mic
 * button creates a SpeechRecognizer, the shadow recognizer is fed a phrase, and the tests check
 * volume, started activities, theme, status-bar text and spoken text. Microphone permission and a
 * Russian TTS language are set before each test, and most tests register a host recognition
 * service before the home starts. The choice screen is tested both from a spoken app name and
 * straight from an intent, with idle(3_300) letting its question play before answers are fed.
 */
package ru.welleza.launcher.voice

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.commands.ChoiceActivity
import ru.welleza.launcher.theme.DragonTheme

/** Голос с главного экрана: фраза от системного распознавателя → команда → ответ вслух и в полосе. */
@RunWith(RobolectricTestRunner::class)
// ChoiceActivity's echo guard reads System.currentTimeMillis(); instrumented, it follows the
// looper's clock.
@Config(qualifiers = "w1280dp-h720dp-land-television", instrumentedPackages = ["ru.welleza.launcher.commands"])
class VoiceAssistantTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stream volumes changed by the commands are read back through this manager.
     */
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private lateinit var home: MainActivity

    @Before fun grantMic() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Russian is made available so the TTS instance can speak it.
        ShadowTextToSpeech.addLanguageAvailability(Locale("ru", "RU"))
    }

    /** The host's recognizer, as a TV with Google's voice search has it. */
    private fun hostRecognizer() {
        val svc = ComponentName("com.google.android.katniss", "com.google.android.katniss.RecognitionService")
        shadowOf(app.packageManager).addServiceIfNotPresent(svc)
        // A service for the RecognitionService interface is what gives the device a recognizer;
        // ownStubIsNoRecognizer leaves it out.
        shadowOf(app.packageManager).addIntentFilterForService(svc, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun startHome() {
        // The home activity is built first so the TTS instance exists; spoken() later reads the
        // last text that instance spoke.
        home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        // The TTS engine binds and reports ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks due by then; zero only drains what
     * is already pending.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun results(phrase: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase))
    }

    /** Press the mic button and let the recognizer hear [phrase]. */
    private fun say(phrase: String) {
        home.findViewById<View>(R.id.micButton).performClick()
        idle()
        // The recognizer created by the click. Its ready, end and results callbacks are fired in
        // the order a real session sends them.
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        rec.triggerOnReadyForSpeech(Bundle())
        rec.triggerOnEndOfSpeech()
        rec.triggerOnResults(results(phrase))
        idle()
    }

    private fun status() = home.findViewById<TextView>(R.id.assistantStatus).text.toString()
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test fun volumeCommands() {
        hostRecognizer(); startHome()
        val music = AudioManager.STREAM_MUSIC
        // From 5, one louder command is expected to raise the volume by 2, to 7.
        audio.setStreamVolume(music, 5, 0)
        say("громче")
        assertEquals(7, audio.getStreamVolume(music))

        say("громкость на 30")
        // The percentage rounds to the nearest step. With a maximum of 15: (15*30+50)/100 =
        // 500/100 = 5.
        assertEquals((audio.getStreamMaxVolume(music) * 30 + 50) / 100, audio.getStreamVolume(music))

        say("выключи звук")
        assertTrue(audio.isStreamMute(music))
        // Muting is also answered aloud with say_muted.
        assertEquals(app.getString(R.string.say_muted), spoken())
    }

    @Test fun openAppByItsSpokenName() {
        TestApps.install(app, "com.google.android.youtube.tv", "YouTube")
        TestApps.install(app, "com.google.android.youtube.tvkids", "YouTube Kids")
        hostRecognizer(); startHome()
        // Both labels fit the spoken name, but the full match wins, so the app starts directly and
        // no choice screen opens.
        say("открой ютуб")
        assertEquals("com.google.android.youtube.tv", shadowOf(app).nextStartedActivity.component?.packageName)
        assertEquals(app.getString(R.string.say_opening, "YouTube"), status())
    }

    @Test fun twoFittingAppsAreChosenBySpokenNumber() {
        TestApps.install(app, "com.example.kinoplus", "Кино Плюс")
        TestApps.install(app, "com.example.kinomir", "Кино Мир")
        hostRecognizer(); startHome()
        // Two labels fit the spoken word equally, so ChoiceActivity is started instead of an app.
        say("открой кино")
        val choice = shadowOf(app).nextStartedActivity
        assertEquals(ChoiceActivity::class.java.name, choice.component?.className)

        Robolectric.buildActivity(ChoiceActivity::class.java, choice).setup()
        // The question is asked first; what is heard while it plays is its own echo.
        idle(3_300)
        // The answer comes after 3.3 s of looper time, past the question, so the echo guard
        // accepts it. The second choice is expected to be kinoplus.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("второй"))
        idle()
        assertEquals("com.example.kinoplus", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun choiceListensAgainAfterNo() {
        TestApps.install(app, "com.example.kinoplus", "Кино Плюс")
        TestApps.install(app, "com.example.kinomir", "Кино Мир")
        hostRecognizer()
        val intent = Intent(app, ChoiceActivity::class.java)
            .putStringArrayListExtra(ChoiceActivity.EXTRA_PACKAGES, arrayListOf("com.example.kinomir", "com.example.kinoplus"))
        Robolectric.buildActivity(ChoiceActivity::class.java, intent).setup()
        idle(3_300)
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // A no moves on. After another 3.3 s a new recognizer instance listens, and a yes then
        // starts kinoplus, the second package in the extra.
        shadowOf(first).triggerOnResults(results("нет"))
        idle(3_300)
        val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertTrue(second !== first)
        shadowOf(second).triggerOnResults(results("да"))
        idle()
        assertEquals("com.example.kinoplus", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun changeThemeRestartsHome() {
        hostRecognizer(); startHome()
        val was = DragonTheme.current(app)
        say("смени тему")
        // The theme advances one entry and wraps around; with the last entry current, it returns
        // to entries[0].
        assertEquals(DragonTheme.entries[(was.ordinal + 1) % DragonTheme.entries.size], DragonTheme.current(app))
        val restart = shadowOf(app).nextStartedActivity
        // The home is restarted with the theme-restart extra.
        assertTrue(restart.getBooleanExtra(MainActivity.EXTRA_RESTARTED_FOR_THEME, false))
    }

    @Test fun helpIsSpokenAndShown() {
        hostRecognizer(); startHome()
        say("что ты умеешь")
        val help = app.getString(R.string.say_help)
        assertEquals(help, spoken())
        assertEquals(help, status())
    }

    @Test fun unknownPhraseGetsTheUnknownAnswer() {
        hostRecognizer(); startHome()
        say("какая завтра погода")
        // An unrecognised phrase gets say_unknown, both shown in the bar and spoken.
        assertEquals(app.getString(R.string.say_unknown), status())
        assertEquals(app.getString(R.string.say_unknown), spoken())
    }

    @Test fun recognizerErrorShowsInTheBar() {
        hostRecognizer(); startHome()
        home.findViewById<View>(R.id.micButton).performClick()
        idle()
        // ERROR_NO_MATCH, with no results, is shown in the bar as a prompt to repeat.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        assertEquals("Не разобрал, повтори", status())
    }

    /** The app's own StubRecognitionService only fails; without a host recognizer there is none. */
    @Test fun ownStubIsNoRecognizer() {
        // No hostRecognizer call: with no recognition service registered, the mic click reports
        // that recognition is unavailable.
        startHome()
        home.findViewById<View>(R.id.micButton).performClick()
        idle()
        assertEquals("Распознавание речи недоступно", status())
    }
}
