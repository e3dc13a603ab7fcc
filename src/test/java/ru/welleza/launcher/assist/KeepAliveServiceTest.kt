/*
 * Exercises the keep-alive service with no accessibility service bound. The tests check that it
 * runs in the foreground and brings this launcher's home back some seconds after a long
 * screen-off. They also check that it answers a manufacturer key broadcast and that a boot
 * broadcast starts it and sets a stored sleep timer again. Time passes only when the paused main
 * looper is idled, so the service's delays run exactly when idleFor reaches them.
 */
package ru.welleza.launcher.assist

import android.app.AlarmManager
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import ru.welleza.launcher.KeepAliveService
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.son.SonTaymer

/** The keep-alive service and what it hosts, with the accessibility service not bound. */
@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun startKeepAlive(): KeepAliveService =
        Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1).get()

    @Test fun runsInForegroundAndBringsHomeUpAfterALongSleep() {
        // Home is not resumed in this test, whatever ran before it.
        ReflectionHelpers.setStaticField(MainActivity::class.java, "naEkrane", false)
        val other = TestApps.install(app, "com.other.home", "Чужой дом")
        val home = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        shadowOf(app.packageManager).addIntentFilterForActivity(other, home)
        @Suppress("DEPRECATION")
        app.packageManager.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, other)
        Autostart.set(app, true)

        val service = startKeepAlive()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertFalse(shadowOf(service).isForegroundStopped)

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The screen stays off for 61 s of looper time before it comes on again.
        looper.idleFor(Duration.ofSeconds(61))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        looper.idle()
        assertEquals(null, shadowOf(app).nextStartedActivity)  // not before the 6 s pause
        looper.idleFor(Duration.ofSeconds(6))
        // Six more seconds of looper time let the delayed start run.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun tclKeyBroadcastOpensFavoritesWhileServiceIsOff() {
        ShadowBuild.setManufacturer("TCL")
        // The manufacturer is set before the service starts, then one second of looper time passes
        // before the broadcast.
        startKeepAlive()
        looper.idleFor(Duration.ofSeconds(1))
        app.sendBroadcast(Intent("tcl.sys.intent.action.USERSTATE_KEYDOWN").putExtra("keycode", 4001))
        looper.idle()
        // Key code 4001 opens favorites here with no keys file written by this test.
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun bootStartsKeepAliveAndSetsThePendingSleepTimerAgain() {
        // The deadline lies 30 × 60,000 = 1,800,000 ms ahead of now.
        val konets = System.currentTimeMillis() + 30 * 60_000L
        // A timer set before the reboot: stored, but its alarms are gone.
        app.getSharedPreferences("dragon_son", 0).edit().putLong("konets", konets).commit()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        looper.idle()

        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Both alarms come back: one at konets minus PREDUPREDIT_ZA_MS and one at konets itself.
        assertEquals(
            listOf(konets - SonTaymer.PREDUPREDIT_ZA_MS, konets),
            alarms.map { it.triggerAtTime }.sorted(),
        )
    }
}
