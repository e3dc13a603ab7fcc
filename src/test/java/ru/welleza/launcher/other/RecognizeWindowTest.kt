package ru.welleza.launcher.other

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import ru.welleza.launcher.R
import ru.welleza.launcher.voice.RecognizeActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class RecognizeWindowTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun mode(value: String) = File(app.getExternalFilesDir(null), "engine-mode.txt").writeText(value)

    private fun open(extra: Intent.() -> Unit = {}) = Robolectric.buildActivity(RecognizeActivity::class.java,
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).setClass(app, RecognizeActivity::class.java).apply(extra))
        .setup()

    private fun assertRefused(window: RecognizeActivity, reason: String) {
        assertTrue(window.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(window).resultCode)
        assertEquals(reason, shadowOf(window).resultIntent.getStringExtra(RecognizeActivity.EXTRA_PRICHINA))
    }

    @Test fun foreignLanguageOrNoEngineIsRefused() {
        assertRefused(open { putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US") }.get(), RecognizeActivity.NELZYA)
        mode("vosk")
        assertRefused(open().get(), RecognizeActivity.NELZYA)
    }

    @Test fun serviceModeAsksForTheMicrophoneThenReturnsTheWords() {
        mode("sluzhba")
        val svc = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(svc)
        shadowOf(app.packageManager).addIntentFilterForService(svc, IntentFilter(RecognitionService.SERVICE_INTERFACE))

        // Without the microphone the window asks for it; once granted, it opens again instead of cancelling.
        val controller = open()
        val asking = controller.get()
        val request = shadowOf(asking).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(asking.isFinishing)
        val window = controller.get()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        assertEquals("Говорите", window.findViewById<TextView>(R.id.recognizeStatus).text)
        // Silence leaves the "how much was said" bar empty; speech fills it.
        val fill = window.findViewById<ProgressBar>(R.id.recognizeFill)
        repeat(80) { recognizer.triggerOnRmsChanged(-2f) }
        assertEquals(0, fill.progress)
        repeat(10) { recognizer.triggerOnRmsChanged(8f) }
        assertTrue(fill.progress > 0)
        // The second press of OK ends the phrase; the service then sends what it heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("мультики про котов"))
        })
        assertEquals(Activity.RESULT_OK, shadowOf(window).resultCode)
        assertEquals(listOf("мультики про котов"),
            shadowOf(window).resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS))
    }
}
