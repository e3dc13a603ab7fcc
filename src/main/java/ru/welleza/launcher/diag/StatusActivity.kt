/*
 * Shows the current status code and a bulleted list of release, device, Android version and one
 * line per status mark, with a back button that finishes the activity. Each opening is logged with
 * the code, and logging failures are ignored.
 */
package ru.welleza.launcher.diag

import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ru.welleza.launcher.DragonActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.theme.colorOf

class StatusActivity : DragonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout is inflated.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_status)

        val report = StatusCode.of(this)

        findViewById<TextView>(R.id.statusCode).text = report.code
        findViewById<Button>(R.id.statusBack).setOnClickListener { finish() }

        val lines = findViewById<LinearLayout>(R.id.statusLines)
        for (line in shortLines(report)) {
            lines.addView(lineView(line))
        }

        try {
            DragonLog(this).event("status_screen_shown", true, report.code)
        } catch (_: Exception) {
        }
    }

    private fun shortLines(report: StatusCode.Status): List<String> {
        // A release value of "0" is shown as the prerelease string resource instead of the raw
        // value.
        val release = if (report.release == "0") {
            getString(R.string.status_line_prerelease)
        } else {
            report.release
        }
        return buildList {
            add(getString(R.string.status_line_release, release, report.build))
            add(getString(R.string.status_line_device, Build.MANUFACTURER, Build.MODEL))
            add(getString(R.string.status_line_android, Build.VERSION.RELEASE))
            for (mark in report.marks) {
                add("${mark.about}: ${mark.meaning}")
            }
        }
    }

    private fun lineView(text: String): View {
        val value = TypedValue()
        // With resolveRefs true, resourceId is non-zero when the attribute points at a color
        // resource, which colorOf reads; otherwise data holds the color value directly.
        theme.resolveAttribute(R.attr.dragonText, value, true)
        val color = if (value.resourceId != 0) colorOf(value.resourceId) else value.data

        return TextView(this).apply {
            this.text = "• $text"
            // textSize is in sp, while the padding values are raw pixels.
            textSize = 21f
            setPadding(0, 6, 0, 6)
            setTextColor(color)
        }
    }
}
