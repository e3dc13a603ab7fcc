/*
 * Tests the screens reached from home: all apps, favourites, remote setup and the theme picker.
 * Each screen is built from the intent that the home tile or button really started, so a tile and
 * its screen are checked together. Dialogs are driven through ShadowAlertDialog's latest dialog.
 * The choices made in them are read back through Favorites, HiddenApps and RemoteProfiles.
 */
package ru.welleza.launcher.home

import android.app.AlertDialog
import android.content.Intent
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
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
import org.robolectric.shadows.ShadowLooper
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.TestApps
import ru.welleza.launcher.favorites.Favorites
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.keys.RemoteProfiles
import ru.welleza.launcher.keys.RemoteSetupActivity
import ru.welleza.launcher.launcher.AllAppsActivity
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.launcher.HiddenApps
import ru.welleza.launcher.launcher.HomeItem
import ru.welleza.launcher.launcher.TileSize
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.theme.ThemePickerActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built anew on each read, so it reflects what is stored at that moment.
     */
    private val favorites get() = Favorites(app, AppsRepository(app))

    /** The screen that the home tile [item] starts, built from the started intent. */
    private fun <T : android.app.Activity> fromHome(item: HomeItem, screen: Class<T>): T {
        val home = home()
        // The !! fails the test when the tile starts nothing.
        val intent = startedBy(home) { home.clickTile(home.tileOf { it == item }) }!!
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    /** Presses the dialog's OK button; the dialog hands the click on through the main looper. */
    private fun confirm(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's handler runs only once the looper is idled, so assertions after this see its
        // effect.
        ShadowLooper.idleMainLooper()
    }

    @Test fun allAppsLaunchesHidesReturnsAndPins() {
        TestApps.installWithBanner(app, "com.example.kino", "Кино")
        val radio = TestApps.install(app, "com.example.radio", "Радио", leanback = false)
        val screen = fromHome(HomeItem.AllApps, AllAppsActivity::class.java)
        val grid = screen.findViewById<GridView>(R.id.allAppsGrid)
        // One leanback app and one plain launcher app: the all-apps grid lists both.
        assertEquals(2, grid.count)
        val kinoTile = grid.adapter.getView(0, null, grid)
        assertEquals(View.VISIBLE, kinoTile.findViewById<View>(R.id.appBanner).visibility)
        // An app with a banner shows the banner and hides its icon.
        assertEquals(View.GONE, kinoTile.findViewById<View>(R.id.appIcon).visibility)
        assertEquals("Радио", grid.adapter.getView(1, null, grid).findViewById<TextView>(R.id.appLabel).text)

        val longPress = { pos: Int -> grid.onItemLongClickListener.onItemLongClick(grid, null, pos, 0L) }
        // Item 0 first hides the app; the same item on the hidden app then adds it to the forced
        // set; item 1 pins it.
        longPress(1); shadowOf(latestDialog()).clickOnItem(0)
        assertTrue("com.example.radio" in HiddenApps(app).all())
        longPress(1); shadowOf(latestDialog()).clickOnItem(0)
        assertTrue("com.example.radio" in HiddenApps(app).forced())
        longPress(1); shadowOf(latestDialog()).clickOnItem(1)
        assertTrue(favorites.isPinned("com.example.radio"))

        // The app stays at position 1 after being hidden, and launching it also finishes the
        // all-apps screen.
        val started = startedBy(screen) { grid.performItemClick(null, 1, 1L) }
        assertEquals(radio, started?.component)
        assertTrue(screen.isFinishing)
    }

    @Test fun favouritesOpenMoveRemoveAndEdit() {
        // The first look pins the default apps the TV holds, in their default order.
        TestApps.install(app, "com.vk.tv", "VK Видео")
        TestApps.installWithBanner(app, "ru.rutube.app", "RUTUBE")
        TestApps.install(app, "ru.kinopoisk.tv", "Кинопоиск")
        val kino = TestApps.install(app, "com.example.kino", "Кино")
        val screen = fromHome(HomeItem.Favorites, FavoritesActivity::class.java)
        val row = screen.findViewById<LinearLayout>(R.id.favoritesRow)
        // Four apps are installed, but only the three default ones are pinned on the first look,
        // and the other app is not.
        assertEquals(listOf("com.vk.tv", "ru.rutube.app", "ru.kinopoisk.tv"), favorites.pinned())
        assertEquals(3, row.childCount)
        // Only the app installed with a banner shows a banner on its tile.
        assertEquals(View.VISIBLE, row.getChildAt(1).findViewById<View>(R.id.favBanner).visibility)

        val key = { code: Int, action: Int -> screen.dispatchKeyEvent(KeyEvent(action, code)) }
        // A long click on tile 0 and item 0 of its menu start moving that tile.
        val move = {
            row.getChildAt(0).performLongClick()
            shadowOf(latestDialog()).clickOnItem(0)
        }
        // Two DPAD_RIGHT downs carry the tile from slot 0 to slot 2, and DPAD_CENTER down and up
        // drop it there.
        move(); key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN); key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN); key(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertEquals(listOf("ru.rutube.app", "ru.kinopoisk.tv", "com.vk.tv"), favorites.pinned())
        assertEquals("VK Видео", row.getChildAt(2).findViewById<TextView>(R.id.favLabel).text)
        move(); key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)
        // Back during a move drops it: the order stays as it was and the screen does not finish.
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN); key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP)
        assertEquals(listOf("ru.rutube.app", "ru.kinopoisk.tv", "com.vk.tv"), favorites.pinned())
        assertFalse(screen.isFinishing)

        row.getChildAt(1).performLongClick()
        shadowOf(latestDialog()).clickOnItem(1)
        // Removal needs a confirmation; after it, the app at slot 1 is gone and the row has two
        // tiles.
        confirm(latestDialog())
        assertEquals(listOf("ru.rutube.app", "com.vk.tv"), favorites.pinned())
        assertEquals(2, row.childCount)

        screen.findViewById<Button>(R.id.favoritesEdit).performClick()
        val grid = screen.findViewById<GridView>(R.id.editGrid)
        assertEquals(4, grid.count)
        val kinoAt = (0 until grid.count).first { (grid.adapter.getItem(it) as AppEntry).label == "Кино" }
        // A click in the editor pins the app at the front: three pins, with the new one first.
        grid.performItemClick(null, kinoAt, 0L)
        assertEquals(listOf("com.example.kino", "ru.rutube.app", "com.vk.tv"), favorites.pinned())
        assertEquals(View.VISIBLE, grid.adapter.getView(kinoAt, null, grid).findViewById<View>(R.id.editCheck).visibility)
        // The counter reads as three out of Favorites.MAX_ITEMS.
        assertEquals(screen.getString(R.string.favorites_edit_count, 3, Favorites.MAX_ITEMS),
            screen.findViewById<TextView>(R.id.editCounter).text.toString())

        // Back closes the editor, not the screen, and the ribbon is rebuilt with the new pin
        // first.
        screen.onBackPressed()
        val ribbon = screen.findViewById<LinearLayout>(R.id.favoritesRow)
        assertEquals(3, ribbon.childCount)
        val started = startedBy(screen) { ribbon.getChildAt(0).performClick() }
        assertEquals(kino, started?.component)
    }

    @Test fun emptyFavouritesSayHowToFillThem() {
        val screen = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        // Built with no apps installed and nothing pinned, the screen shows its empty hint.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.favoritesEmpty).visibility)
    }

    @Test fun remoteScreenChoosesCreatesAndNamesALearnedKey() {
        val screen = fromHome(HomeItem.Remote, RemoteSetupActivity::class.java)
        // The screen is built in code: its list is the last view of the root.
        val root = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val list = root.getChildAt(root.childCount - 1) as ListView
        // Rows are compared by their string form, which carries any mark before the name.
        val rows = { (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }
        // Matching by suffix lets a row be found whether or not it carries a mark before its text.
        val click = { text: String -> val at = rows().indexOfFirst { it.endsWith(text) }; list.performItemClick(null, at, 0L) }

        click(RemoteProfiles.all(app).getValue(RemoteProfiles.TCL_50C655))
        assertEquals(RemoteProfiles.TCL_50C655, RemoteProfiles.current(app))
        // Choosing a built-in profile makes it current and known.
        assertTrue(RemoteProfiles.isKnown(app))

        click(screen.getString(R.string.remote_add_own))
        (shadowOf(latestDialog()).view as EditText).setText("Пульт приставки")
        confirm(latestDialog())
        assertTrue(RemoteProfiles.current(app).startsWith("own_"))
        assertEquals("Пульт приставки", RemoteProfiles.label(app))
        // A created profile gets an id starting with own_, and the current row carries the ✓ mark.
        assertTrue(rows().any { it == "✓ Пульт приставки" })

        click(screen.getString(R.string.remote_learn))
        val waiting = latestDialog()
        waiting.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // A DPAD_UP press is not taken as the key to learn; the waiting dialog stays open.
        assertTrue(waiting.isShowing)
        waiting.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        val naming = latestDialog()
        // KEYCODE_PROG_RED is 183, so the naming dialog's title holds that number and its field is
        // prefilled with a default name.
        assertTrue(shadowOf(naming).title.contains("183"))
        val name = shadowOf(naming).view as EditText
        assertEquals("Красная", name.text.toString())
        name.setText("Кино")
        confirm(naming)
        // The given name replaces the default for that code; "?" is only the fallback when none is
        // stored.
        assertEquals("Кино", RemoteProfiles.nameOf(app, KeyEvent.KEYCODE_PROG_RED, "?"))
    }

    @Test fun chosenTileSizeAndThemeShowOnHome() {
        TestApps.install(app, "com.example.kino", "Кино")
        // Home is singleTask, so the picker's restart reaches the running home as a new intent.
        val running = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
        val pick = startedBy(running.get()) { running.get().findViewById<View>(R.id.themeButton).performClick() }
        val picker = Robolectric.buildActivity(ThemePickerActivity::class.java, pick).setup().get()
        val sizes = picker.findViewById<LinearLayout>(R.id.tileSizeRow)
        assertEquals(TileSize.entries.size, sizes.childCount)
        // The tile size is chosen first, before picking a theme.
        sizes.getChildAt(TileSize.SEVEN.ordinal).performClick()
        val list = picker.findViewById<ListView>(R.id.themeList)
        assertEquals(DragonTheme.entries.size, list.adapter.count)
        // Each theme row shows four colour swatches.
        assertEquals(4, list.adapter.getView(0, null, list).findViewById<LinearLayout>(R.id.themeSwatches).childCount)
        // Picking a theme starts MainActivity with the restart extra and finishes the picker.
        val restart = startedBy(picker) { list.performItemClick(null, DragonTheme.GLOW.ordinal, 0L) }!!
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra(MainActivity.EXTRA_RESTARTED_FOR_THEME, false))
        assertTrue(picker.isFinishing)

        // The restart intent goes to the running home controller, and the looper is idled so the
        // change is applied.
        running.newIntent(restart)
        ShadowLooper.idleMainLooper()
        val home = running.get()
        assertEquals(7, home.findViewById<GridView>(R.id.appsGrid).numColumns)
        val accent = TypedValue().also { home.theme.resolveAttribute(R.attr.dragonAccent, it, true) }
        // The home now has seven columns, and its dragonAccent attribute resolves to glow_accent.
        assertEquals(R.color.glow_accent, accent.resourceId)
    }
}
