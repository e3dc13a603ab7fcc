/*
 * Shows every launchable app from AppsRepository in a grid. A tap launches the app in a new task,
 * records the package with HomeRow, and closes the grid. A long press opens a two-item dialog. The
 * first item hides the app from the home row or forces it back, depending on where it is now. The
 * second item pins or unpins the app. Both the item labels and the toast texts come from the
 * on-home and pinned states read when the long press happened.
 */
package ru.welleza.launcher.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.GridView
import android.widget.Toast
import ru.welleza.launcher.R
import ru.welleza.launcher.favorites.Favorites
import ru.welleza.launcher.theme.DragonTheme

/**
 * Every launchable app in one grid. A long press hides or returns the app on
 * the home row, or toggles its pin.
 */
class AllAppsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_apps)

        val repository = AppsRepository(this)
        val entries = repository.loadLaunchable()
        // HomeRow gets its own Favorites instance, separate from the one the long-press handler
        // uses.
        val tiles = HomeRow(this, repository, Favorites(this, repository))

        val grid = findViewById<GridView>(R.id.allAppsGrid)
        // The grid has one column more than the tile size, capped at 10, so 6 columns become 7 and
        // 10 stay 10.
        grid.numColumns = (TileSize.current(this).columns + 1).coerceAtMost(10)
        grid.adapter = AppsAdapter(this, entries)
        // Positions index into entries because the adapter was built from the same list.
        grid.setOnItemClickListener { _, _, position, _ ->
            val entry = entries[position]
            // When no launch intent is found, nothing is recorded and the grid stays open.
            repository.launchIntent(entry)?.let {
                tiles.noteOpened(entry.packageName)
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                finish()
            }
        }

        val hidden = HiddenApps(this)
        val favorites = Favorites(this, repository)
        grid.setOnItemLongClickListener { _, _, position, _ ->
            val entry = entries[position]
            // These states are read once per long press and are not read again after the toggle.
            val onHome = tiles.isOnHome(entry)
            val pinned = favorites.isPinned(entry.packageName)
            val options = arrayOf<CharSequence>(
                getString(if (onHome) R.string.tile_hide else R.string.all_apps_to_home),
                getString(if (pinned) R.string.tile_unpin else R.string.tile_pin),
            )
            AlertDialog.Builder(this)
                .setTitle(entry.label)
                .setItems(options) { _, which ->
                    when (which) {
                        // Index 0 is the home-row item; any other index is the pin item.
                        0 -> if (onHome) {
                            hidden.hide(entry.packageName)
                            Toast.makeText(this, getString(R.string.tile_hidden, entry.label), Toast.LENGTH_SHORT).show()
                        } else {
                            hidden.forceShow(entry.packageName)
                            Toast.makeText(this, getString(R.string.all_apps_returned, entry.label), Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            favorites.togglePin(entry.packageName)
                            Toast.makeText(
                                this,
                                getString(if (pinned) R.string.tile_unpinned else R.string.tile_pinned, entry.label),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }.show()
            // Returning true consumes the long press.
            true
        }
    }
}
