/*
 * Drives two navigation paths through Robolectric-built activities: the home screen's health badge
 * into the health list, and the service menu's diagnostics row into its report and its health and
 * voice-test buttons. Each step builds the next activity from the intent the previous one recorded
 * as started, so the assertions follow the real intent chain rather than opening screens directly.
 * No microphone permission is granted, which is why the microphone problem and the no-voice
 * verdict are expected.
 */
package ru.welleza.launcher.service

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.diag.DiagnosticsActivity
import ru.welleza.launcher.diag.DragonCode
import ru.welleza.launcher.diag.HealthActivity

/** Health screen (from the home badge) and diagnostics (from the service menu). */
@RunWith(RobolectricTestRunner::class)
class HealthDiagTest {

    @Test fun healthListsTheMissingMicrophoneAndTheBadgeClearsAfterAVisit() {
        // Started with the home category, as the launcher is. The badge must already be visible,
        // since the missing microphone permission is a health problem.
        val home = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val badge = home.get().findViewById<View>(R.id.healthBadge)
        assertEquals(View.VISIBLE, badge.visibility)
        badge.performClick()
        val opened = shadowOf(home.get()).nextStartedActivity
        val health = Robolectric.buildActivity(HealthActivity::class.java, opened).setup().get()
        val list = health.findViewById<LinearLayout>(R.id.healthList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // single fails on zero matching rows or on two, so the microphone problem must be listed
        // exactly once.
        val mic = rows.single { it.findViewById<TextView>(R.id.healthCode).text == DragonCode.MIC_NO_PERMISSION.code }
        assertEquals(DragonCode.MIC_NO_PERMISSION.title, mic.findViewById<TextView>(R.id.healthTitle).text)
        // Errors come first.
        assertEquals(DragonCode.Level.ERROR.name, rows.first().let { r ->
            DragonCode.entries.first { it.code == r.findViewById<TextView>(R.id.healthCode).text }.level.name })
        // Pausing and resuming re-reads the state after the health screen was visited. The same
        // badge view is expected GONE, not merely INVISIBLE.
        home.pause().resume()
        assertEquals(View.GONE, badge.visibility)
    }

    @Test fun diagnosticsShowsItsReportOpensHealthAndRunsTheVoiceTest() {
        val service = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()
        // Row 10 of the service list opens diagnostics; its recorded start intent is replayed to
        // build DiagnosticsActivity.
        ServiceKit.click(service, 10)
        val opened = shadowOf(service).nextStartedActivity
        val diag = Robolectric.buildActivity(DiagnosticsActivity::class.java, opened).setup().get()
        val report = diag.findViewById<TextView>(R.id.diagText).text.toString()
        // The whole report is the assertion message, so a failure prints everything the screen
        // showed.
        assertTrue(report, report.contains("Микрофон разрешён: НЕТ"))
        assertTrue(report, report.contains("Вердикт: WelleZa TV: голос недоступен"))

        diag.findViewById<Button>(R.id.healthButton).performClick()
        assertEquals(HealthActivity::class.java.name, shadowOf(diag).nextStartedActivity.component?.className)
        // The voice test hands off to the home activity with the start-listening flag and finishes
        // diagnostics itself.
        diag.findViewById<Button>(R.id.voiceTestButton).performClick()
        val voice = shadowOf(diag).nextStartedActivity
        assertEquals(MainActivity::class.java.name, voice.component?.className)
        assertTrue(voice.getBooleanExtra(MainActivity.EXTRA_START_LISTENING, false))
        assertTrue(diag.isFinishing)
    }
}
