package ru.welleza.launcher.other

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.welleza.launcher.voice.RecognizeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class RecognizeWindowTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun mode(value: String) = File(app.getExternalFilesDir(null), "engine-mode.txt").writeText(value)

    private fun open(extra: Intent.() -> Unit = {}) = Robolectric.buildActivity(RecognizeActivity::class.java,
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).setClass(app, RecognizeActivity::class.java).apply(extra))
        .setup().get()

    private fun assertRefused(window: RecognizeActivity, reason: String) {
        assertTrue(window.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(window).resultCode)
        assertEquals(reason, shadowOf(window).resultIntent.getStringExtra(RecognizeActivity.EXTRA_PRICHINA))
    }

    @Test fun foreignLanguageOrNoEngineIsRefused() {
        assertRefused(open { putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US") }, RecognizeActivity.NELZYA)
        mode("vosk")
        assertRefused(open(), RecognizeActivity.NELZYA)
    }
}
