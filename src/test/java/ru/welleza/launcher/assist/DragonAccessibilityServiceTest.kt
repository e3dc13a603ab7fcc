/*
 * Drives the accessibility service under Robolectric as the system binds it. Each test creates the
 * service and calls onServiceConnected by reflection, then feeds it key events and window-state
 * events. It then checks which activities the service starts, which windows it adds and which
 * global actions it performs. Key bindings come from a keys file that each test writes as plain
 * lines of the form code:<keycode>=<action> or <name>=<action>. The static onKeyLearn hook is
 * cleared after every test, so a learning callback left by one test cannot take the keys of the
 * next.
 */
package ru.welleza.launcher.assist

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.keys.KeysActivity
import ru.welleza.launcher.lab.IdleClockActivity
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.son.SonTaymer

/** The accessibility service as the system binds it: remote keys, learning, last app, sleep timer. */
@RunWith(RobolectricTestRunner::class)
class DragonAccessibilityServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<DragonAccessibilityService>
    /**
     * A getter, so it always reads the service of the controller made in bind for the current
     * test.
     */
    private val service get() = controller.get()
    /**
     * The file the service reads its bindings from; tests write it directly instead of going
     * through the keys screen.
     */
    private val keysFile get() = File(app.getExternalFilesDir(null), KeyActions.FILE)

    @Before fun bind() {
        controller = Robolectric.buildService(DragonAccessibilityService::class.java).create()
        // create only runs onCreate, and onServiceConnected is protected, so it is called by
        // reflection; after it isBound reports true.
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
    }

    @After fun unbind() {
        // Destroying the controller unbinds the service, which is why isBound turns false in the
        // first test.
        controller.destroy()
        // onKeyLearn is static and outlives the service instance, so it is reset by hand.
        DragonAccessibilityService.onKeyLearn = null
    }

    /** Down and up of one key, as the system hands them to the service; true when it took them. */
    private fun press(code: Int): Boolean = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
        // onKeyEvent is protected, hence reflection. map runs both down and up before all is
        // checked, so both events always reach the service, and the result is true only when both
        // were consumed.
        ReflectionHelpers.callInstanceMethod<Boolean>(
            service, "onKeyEvent", ClassParameter.from(KeyEvent::class.java, KeyEvent(it, code)),
        )
    }.all { it }

    /**
     * An event carrying only a package name is enough for the service to note which app is in
     * front.
     */
    private fun inFront(pkg: String) = service.onAccessibilityEvent(
        AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg },
    )

    @Test fun boundServiceRunsTheKeysOfKeysTxtAndLetsOthersPass() {
        assertTrue(DragonAccessibilityService.isBound())
        keysFile.writeText("code:4001=favorites\ncode:183=voice\ncode:184=tv\n")

        assertTrue(press(4001))
        // nextStartedActivity pops the queue, so each check sees only what the press just before
        // it started.
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(press(183))
        val voice = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, voice.component?.className)
        // The voice action opens home with the listening extra set, rather than a separate screen.
        assertTrue(voice.getBooleanExtra(MainActivity.EXTRA_START_LISTENING, false))
        // Tv and unbound keys stay with the system.
        assertFalse(press(184))
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN))
        // null here proves that neither refused press started anything.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        controller.destroy()
        assertFalse(DragonAccessibilityService.isBound())
    }

    @Test fun appInFrontIsRememberedAndTheLastAppKeyOpensIt() {
        TestApps.install(app, "com.example.kino", "Кино")
        keysFile.writeText("code:4084=last\n")
        inFront("com.example.kino")
        // A system panel is no app to go back to; home comes to the front after it.
        inFront("com.android.systemui")
        // The launcher's own package comes last; the last-app key still opens the app seen before
        // the system panel, so neither of the two later events replaced it.
        inFront(app.packageName)

        assertTrue(press(4084))
        assertEquals("com.example.kino", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun keysScreenBindsNamedButtonsLearnsAKeyAndResets() {
        // The manufacturer and model set on the build shadow decide which named buttons the keys
        // screen offers; with these the list has 6 + 2 rows, and row 7 is the last one.
        ShadowBuild.setManufacturer("SberDevices")
        ShadowBuild.setModel("SberBox Max")
        val screen = Robolectric.buildActivity(KeysActivity::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.keysList)
        assertEquals(6 + 2, list.adapter.count)

        list.performItemClick(null, 0, 0)  // okko
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)  // Избранное
        // A named button is stored by its name, as okko=favorites, not by a key code.
        assertTrue(keysFile.readText().contains("okko=favorites"))

        list.performItemClick(null, 7, 7)  // learn
        // While learning, the service consumes the key and hands it to the screen; idling the
        // looper lets the action dialog appear.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)  // Голосовой помощник
        // Learned keys are stored by code: KEYCODE_PROG_RED is 183, so the line is code:183=voice.
        assertTrue(keysFile.readText().contains("code:${KeyEvent.KEYCODE_PROG_RED}=voice"))
        // The learned key now works through the service.
        assertTrue(press(KeyEvent.KEYCODE_PROG_RED))

        screen.findViewById<Button>(R.id.keysResetAll).performClick()
        // Reset removes the file itself rather than leaving it empty.
        assertFalse(keysFile.exists())
    }

    @Test fun sleepTimerWarnsThenGoesHomeAndLocksTheScreen() {
        SonTaymer.postavit(app, 15, SonTaymer.Deystvie.POGASIT, DragonLog(app))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Two alarms are scheduled; sorted by trigger time, the earlier one is the warning and the
        // later one the deadline. Destructuring throws if fewer than two exist.
        val (warning, deadline) = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        // The service's window-manager shadow records the views it adds, so the warning overlay
        // can be read back.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))

        alarms.fireAlarm(warning)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = windows.views.single() as TextView
        assertEquals(app.getString(R.string.son_preduprezhdenie), shown.text.toString())

        alarms.fireAlarm(deadline)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(windows.views.isEmpty())
        // The deadline removes the overlay and performs home, then lock screen, in that order.
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
            shadowOf(service).globalActionsPerformed,
        )
        // After the deadline the timer no longer counts as set.
        assertFalse(SonTaymer.stoit(app))
    }

    @Test fun sleepTimerWithChasyOpensTheClock() {
        SonTaymer.postavit(app, 15, SonTaymer.Deystvie.CHASY, DragonLog(app))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Only the later alarm is fired here; the warning is skipped entirely.
        alarms.fireAlarm(alarms.scheduledAlarms.maxBy { it.triggerAtTime })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(IdleClockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // With CHASY the service goes home and opens the clock, and it does not lock the screen.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }
}
