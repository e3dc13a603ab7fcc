/*
 * Tests the home screen on a 1280×720 landscape television configuration. MainActivity is started
 * through a HOME intent, and the tests check what each tile, header view and Back press starts.
 * The top-level helpers are internal so ScreensTest shares them. home builds the activity;
 * startedBy empties the activity's started-intent queue, runs an action and returns the first
 * intent the action started; tileOf finds a grid position by item; clickTile clicks that position.
 */
package ru.welleza.launcher.home

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.diag.DiagnosticsActivity
import ru.welleza.launcher.diag.HealthActivity
import ru.welleza.launcher.favorites.Favorites
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.keys.RemoteSetupActivity
import ru.welleza.launcher.launcher.AllAppsActivity
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.launcher.HiddenApps
import ru.welleza.launcher.launcher.HomeAdapter
import ru.welleza.launcher.launcher.HomeItem
import ru.welleza.launcher.service.ServiceActivity
import ru.welleza.launcher.theme.ThemePickerActivity

/** Builds the home screen as the system starts it. */
internal fun home(): MainActivity = Robolectric.buildActivity(
    MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
).setup().get()

/** The activity [action] starts from [activity], with the queue cleared first. */
internal fun startedBy(activity: Activity, action: () -> Unit): Intent? {
    val shadow = shadowOf(activity)
    // Empties the queue first; without this an intent started during setup would be returned in
    // place of the action's own.
    while (shadow.nextStartedActivity != null) Unit
    action()
    // null when the action started nothing; only the first started intent is returned.
    return shadow.nextStartedActivity
}

internal fun MainActivity.tileOf(match: (HomeItem) -> Boolean): Int {
    val grid = findViewById<GridView>(R.id.appsGrid)
    // Positions come from the adapter and shift with the installed apps; first throws when no tile
    // matches.
    return (0 until grid.count).first { match((grid.adapter as HomeAdapter).getItem(it)) }
}

internal fun MainActivity.clickTile(position: Int) =
    findViewById<GridView>(R.id.appsGrid).let { it.performItemClick(null, position, position.toLong()) }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun ownTilesClockThemeBadgeAndBrandOpenTheirScreens() {
        val home = home()
        val screens = mapOf(
            HomeItem.Favorites to FavoritesActivity::class.java,
            HomeItem.AllApps to AllAppsActivity::class.java,
            HomeItem.Remote to RemoteSetupActivity::class.java,
            HomeItem.Service to ServiceActivity::class.java,
        )
        for ((item, screen) in screens) {
            // Each own tile is found by item and must start its own screen.
            val started = startedBy(home) { home.clickTile(home.tileOf { it == item }) }
            assertEquals(screen.name, started?.component?.className)
        }
        val views = mapOf(
            R.id.clock to DiagnosticsActivity::class.java,
            R.id.themeButton to ThemePickerActivity::class.java,
            R.id.healthBadge to HealthActivity::class.java,
        )
        for ((id, screen) in views) {
            assertEquals(screen.name, startedBy(home) { home.findViewById<View>(id).performClick() }?.component?.className)
        }
        // The brand view opens a browser-style view intent on an https address.
        val site = startedBy(home) { home.findViewById<View>(R.id.brandSite).performClick() }!!
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertTrue(site.dataString!!.startsWith("https://"))
    }

    @Test fun appTileOpensItsApp() {
        val kino = TestApps.install(app, "com.example.kino", "Кино")
        val home = home()
        val started = startedBy(home) {
            home.clickTile(home.tileOf { it is HomeItem.App && it.entry.packageName == kino.packageName })
        }
        assertEquals(kino, started?.component)
    }

    @Test fun tileMenuPinsThenHides() {
        TestApps.install(app, "com.example.kino", "Кино")
        val home = home()
        val kino = { home.tileOf { it is HomeItem.App && it.entry.packageName == "com.example.kino" } }
        // The long-click listener is called directly. Item 0 of its dialog pins and, on the next
        // menu, item 1 hides; kino is a lambda, so the position is looked up again after pinning.
        home.findViewById<GridView>(R.id.appsGrid).let { it.onItemLongClickListener.onItemLongClick(it, null, kino(), 0) }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(Favorites(app, AppsRepository(app)).isPinned("com.example.kino"))

        home.findViewById<GridView>(R.id.appsGrid).let { it.onItemLongClickListener.onItemLongClick(it, null, kino(), 0) }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue("com.example.kino" in HiddenApps(app).all())
    }

    @Test fun shortBackSelectsFirstTileAndHeldBackOpensAnotherHome() {
        TestApps.install(app, "com.example.kino", "Кино")
        val other = TestApps.install(app, "com.example.home", "Другой дом")
        shadowOf(app.packageManager).addIntentFilterForActivity(
            other, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) },
        )
        val home = home()
        val grid = home.findViewById<GridView>(R.id.appsGrid)
        grid.setSelection(3)
        val t = SystemClock.uptimeMillis()
        // A short Back, with down and up 100 ms apart and repeat count 0, moves the selection from
        // 3 to 0 and leaves home open.
        home.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
        home.dispatchKeyEvent(KeyEvent(t, t + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0))
        assertEquals(0, grid.selectedItemPosition)
        assertFalse(home.isFinishing)

        // Five seconds later, so this is a fresh press and not part of the first one.
        val d = t + 5000
        val early = startedBy(home) {
            home.dispatchKeyEvent(KeyEvent(d, d, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0))
            // A repeat held for 3,000 ms with count 1 is not yet enough to leave.
            home.dispatchKeyEvent(KeyEvent(d, d + 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1))
        }
        assertEquals(null, early)
        val exit = startedBy(home) {
            // Held to 3,600 ms with count 2, Back starts the other HOME activity.
            home.dispatchKeyEvent(KeyEvent(d, d + 3600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 2))
        }
        assertEquals(other, exit?.component)
    }

    @Test fun muteAndNetworkMarksFollowTheSystem() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Music volume 0 is what shows the mute mark.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The active network is reported as validated, which gives the net mark ic_net_ok.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val home = home()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.muteMark).visibility)
        val net = home.findViewById<ImageView>(R.id.netMark).drawable
        assertEquals(R.drawable.ic_net_ok, shadowOf(net).createdFromResId)
    }
}
