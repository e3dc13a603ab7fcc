/*
 * Checks three groups of service-menu rows against a package manager that also offers a second
 * home activity with priority 1, so the launcher is not the home when each test starts. Each test
 * builds ServiceActivity fresh, reads a row's about text through ServiceKit, clicks the row and
 * then checks toasts, dialogs, started intents or stored theme state. The home-role test changes
 * the package manager between the role request and its result, so the row must re-read who the
 * home is when the result arrives.
 */
package ru.welleza.launcher.service

import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.service.ServiceKit.AUTOSTART
import ru.welleza.launcher.service.ServiceKit.CHECK
import ru.welleza.launcher.service.ServiceKit.HOME
import ru.welleza.launcher.service.ServiceKit.RESTORE
import ru.welleza.launcher.service.ServiceKit.SAVE
import ru.welleza.launcher.service.ServiceKit.about
import ru.welleza.launcher.service.ServiceKit.click
import ru.welleza.launcher.service.ServiceKit.message
import ru.welleza.launcher.service.ServiceKit.press
import ru.welleza.launcher.theme.DragonTheme

/** Home screen, autostart and profile rows of the service menu, with the TV's own home as default. */
@RunWith(RobolectricTestRunner::class)
class ServiceMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sberHome = ComponentName("ru.sberdevices.home", "ru.sberdevices.home.Home")

    /**
     * Runs before each test, so every test starts with the other package as the current home and
     * the home row's about text names it.
     */
    @Before fun otherHome() {
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(sberHome)
        pm.addIntentFilterForActivity(sberHome, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT); priority = 1
        })
    }

    private fun service(): Activity = Robolectric.buildActivity(ServiceActivity::class.java).setup().get()

    @Test fun homeRowAsksRoleManagerForTheHomeRole() {
        // Marks the home role as available on the shadow RoleManager before the activity is built.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        val activity = service()
        assertEquals("Сейчас главный экран: ru.sberdevices.home", about(activity, HOME))
        click(activity, HOME)
        // Picks the first item of the row's choice dialog and confirms it; the role request is
        // then expected as an activity started for a result.
        shadowOf(ServiceKit.dialog()).clickOnItem(0)
        press(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)
        assertEquals(RoleManager.ROLE_HOME, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The user gives the role: we are the home now and the row says so.
        shadowOf(app.packageManager).removeActivity(sberHome)
        // The result goes to the same activity instance, so the row text has to be refreshed when
        // the result arrives, not only when the screen is created.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals("WelleZa TV — главный экран", about(activity, HOME))
    }

    @Test fun autostartRowTogglesOnAndOff() {
        val activity = service()
        // On until the user turns it off: a launcher that is not the home is reached only this way.
        assertEquals("Включён: WelleZa TV открывается при включении ТВ", about(activity, AUTOSTART))
        // Each click flips the state and reports the new one both as a toast and in the row's
        // about text; two clicks return to the default.
        click(activity, AUTOSTART)
        assertEquals("Выключен: после включения ТВ откроется прежний экран", ShadowToast.getTextOfLatestToast())
        assertEquals("Выключен: после включения ТВ откроется прежний экран", about(activity, AUTOSTART))
        click(activity, AUTOSTART)
        assertEquals("Включён: WelleZa TV открывается при включении ТВ", about(activity, AUTOSTART))
    }

    @Test fun savedProfileIsListedCheckShowsTheThemeChangeAndRestoreBringsItBack() {
        // The theme is stored before the activity is built, so the saved profile captures GLOW.
        DragonTheme.save(app, DragonTheme.GLOW)
        val activity = service()
        click(activity, SAVE)
        // The save dialog's message must name the profile file.
        assertTrue(message(), message().contains("dragon-profile.json"))
        // The about text must end with version 0.43.0; the middle part after the saved word is
        // left open by .+.
        assertTrue(about(activity, SAVE), about(activity, SAVE).matches(Regex("Сохранён .+, версия 0.43.0")))

        // Changing the theme after saving gives CHECK exactly one difference, with the saved value
        // first and the current one second.
        DragonTheme.save(app, DragonTheme.KIDS)
        click(activity, CHECK)
        assertEquals("• Оформление: было «glow», сейчас «kids»", message())

        // Restore asks for confirmation. After it the stored theme is GLOW again and a second
        // dialog reports success; confirming that one restarts MainActivity with the theme-restart
        // extra and finishes the service activity.
        click(activity, RESTORE)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(DragonTheme.GLOW, DragonTheme.current(app))
        assertEquals("Настройки WelleZa TV восстановлены", message())
        press(AlertDialog.BUTTON_POSITIVE)
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertTrue(home.getBooleanExtra("ru.welleza.launcher.THEME_RESTART", false))
        assertTrue(activity.isFinishing)
    }
}
