/*
 * Settings screen where the user picks the tile size and the theme. `onCreate` applies the saved
 * theme, builds a row of tile-size buttons and fills a list with one row per theme. Each theme row
 * shows its title, its description and four colour swatches. Tapping a size saves it and rebuilds
 * the row in place. Tapping a theme saves it, relaunches MainActivity with a restart extra and
 * closes this screen. Text colours come from attributes of the theme this activity is running
 * with. Swatch colours come from colour resources named after each theme's key.
 */
package ru.welleza.launcher.theme

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.launcher.TileSize

/** Выбор темы и размера плиток. */
class ThemePickerActivity : Activity() {

    /**
     * The array order is the list order, so adapter positions index straight into this array, both
     * in `getView` and in the click handler.
     */
    private val themes = DragonTheme.values()

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before `super.onCreate` so the saved style is in force before the window and
        // the layout are created.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_picker)
        buildTileSizeRow()
        val list = findViewById<ListView>(R.id.themeList)
        // Вверх из списка — к ряду размеров плиток.
        list.nextFocusUpId = R.id.tileSizeRow
        list.adapter = ThemeAdapter()
        // Scrolls to and selects the row of the saved theme, so it is in view when the screen
        // opens.
        list.setSelection(themes.indexOf(DragonTheme.current(this)))
        list.setOnItemClickListener { _, _, position, _ ->
            DragonTheme.save(this, themes[position])
            // Главный экран перезапускается уже с новой темой.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .putExtra(MainActivity.EXTRA_RESTARTED_FOR_THEME, true)
            )
            // Closes the picker so it is not left in the task with the old theme.
            finish()
        }
    }

    /** Ряд кнопок размера плиток; текущий размер выделен акцентом. */
    private fun buildTileSizeRow() {
        val row = findViewById<LinearLayout>(R.id.tileSizeRow)
        // Clearing the row first means a rebuild after a click replaces the buttons instead of
        // adding a second set.
        row.removeAllViews()
        val current = TileSize.current(this)
        TileSize.values().forEach { size ->
            val button = android.widget.Button(this).apply {
                text = size.title
                textSize = 18f
                isFocusable = true
                setPadding(28, 18, 28, 18)
                // Only the saved size gets the accent colour; all the other buttons use the normal
                // text colour.
                setTextColor(if (size == current) attrColor(R.attr.dragonAccent)
                             else attrColor(R.attr.dragonText))
                val frame = android.util.TypedValue()
                theme.resolveAttribute(R.attr.dragonFocusFrame, frame, true)
                setBackgroundResource(frame.resourceId)
                // With focus in touch mode off, a single tap fires the click instead of the first
                // tap only moving focus.
                isFocusableInTouchMode = false
                setOnClickListener {
                    TileSize.save(this@ThemePickerActivity, size)
                    buildTileSizeRow()
                    Toast.makeText(this@ThemePickerActivity, size.about, Toast.LENGTH_SHORT).show()
                }
            }
            row.addView(button, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = 14 })
            // Posting delays the focus request until the new button is attached to the row.
            if (size == current) button.post { button.requestFocus() }
        }
    }

    private fun attrColor(attr: Int): Int {
        val tv = android.util.TypedValue()
        theme.resolveAttribute(attr, tv, true)
        // An attribute that points to a resource carries its id in `resourceId`, which is passed
        // to `colorOf`. A literal colour has `resourceId` 0 and keeps the value in `data`.
        return if (tv.resourceId != 0) colorOf(tv.resourceId) else tv.data
    }

    private fun colorOf(key: String, field: String): Int {
        // Builds a resource name from the theme key and the field: key "steel" with field "card"
        // looks up the colour "steel_card". An id of 0 means there is no such colour, and gray is
        // used instead.
        val id = resources.getIdentifier("${key}_$field", "color", packageName)
        return if (id != 0) colorOf(id) else Color.GRAY
    }

    private inner class ThemeAdapter : BaseAdapter() {
        override fun getCount() = themes.size
        override fun getItem(position: Int) = themes[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as is, so every field below is set again each time.
            val row = convertView
                ?: layoutInflater.inflate(R.layout.item_theme, parent, false)
            val theme = themes[position]
            // Reads preferences for each row to decide whether to add the "сейчас" mark.
            val isCurrent = theme == DragonTheme.current(this@ThemePickerActivity)

            row.findViewById<TextView>(R.id.themeTitle).apply {
                text = if (isCurrent) "${theme.title} — сейчас" else theme.title
                setTextColor(attrColor(R.attr.dragonText))
            }
            row.findViewById<TextView>(R.id.themeAbout).apply {
                text = theme.about
                setTextColor(attrColor(R.attr.dragonTextDim))
            }

            // Образцы цветов темы пересоздаются при каждом показе строки.
            val swatches = row.findViewById<LinearLayout>(R.id.themeSwatches)
            swatches.removeAllViews()
            listOf("bg_from", "card", "accent", "accent_warm").forEach { field ->
                val dot = View(this@ThemePickerActivity)
                val px = resources.getDimensionPixelSize(R.dimen.swatch_size)
                // The gap between swatches is a third of their size: a 24 px swatch gets an 8 px
                // end margin.
                dot.layoutParams = LinearLayout.LayoutParams(px, px).apply { marginEnd = px / 3 }
                dot.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(colorOf(theme.key, field))
                    setStroke(2, 0x33FFFFFF)
                }
                swatches.addView(dot)
            }
            swatches.gravity = Gravity.CENTER_VERTICAL
            return row
        }
    }
}
