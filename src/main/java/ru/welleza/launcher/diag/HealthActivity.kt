/*
 * Builds the health screen once, in onCreate. It runs a HealthMonitor scan and, if no issues are
 * found, reveals the empty-state text. Otherwise it adds one row per issue to a vertical list,
 * most severe first. After rendering, the scanned issues are passed to markSeen.
 */
package ru.welleza.launcher.diag

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import ru.welleza.launcher.R
import ru.welleza.launcher.theme.DragonTheme

/**
 * Экран состояния: список найденных проблем.
 *
 * Сначала ошибки, потом предупреждения, потом заметки.
 */
class HealthActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)

        val monitor = HealthMonitor(this)
        val issues = monitor.scan()

        val list = findViewById<LinearLayout>(R.id.healthList)
        // With no issues, the list gets no rows and only the empty message shows.
        if (issues.isEmpty()) {
            findViewById<TextView>(R.id.healthEmpty).visibility = View.VISIBLE
        } else {
            // Ошибки выше предупреждений, предупреждения выше заметок.
            for (issue in issues.sortedByDescending { it.code.level.ordinal }) {
                list.addView(rowFor(issue))
            }
        }

        // Показанные проблемы отмечаются как просмотренные.
        monitor.markSeen(issues)
    }

    private fun rowFor(issue: Issue): View {
        val row = layoutInflater.inflate(R.layout.item_health, null)

        row.findViewById<View>(R.id.healthDot).background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorFor(issue.code.level))
        }

        row.findViewById<TextView>(R.id.healthCode).text = issue.code.code
        // The title becomes "title — detail" only when detail is non-empty.
        row.findViewById<TextView>(R.id.healthTitle).text =
            if (issue.detail.isEmpty()) issue.code.title
            else "${issue.code.title} — ${issue.detail}"

        val advice = row.findViewById<TextView>(R.id.healthAdvice)
        // When advice is empty, GONE removes the advice view from the layout instead of leaving a
        // blank line.
        if (issue.code.advice.isEmpty()) {
            advice.visibility = View.GONE
        } else {
            advice.text = issue.code.advice
        }
        return row
    }

    /**
     * The when covers every Level, so a new level will not compile until it is given a colour.
     */
    private fun colorFor(level: DragonCode.Level): Int = when (level) {
        DragonCode.Level.ERROR -> Color.parseColor("#FF4D4D")
        DragonCode.Level.WARNING -> Color.parseColor("#FFB020")
        DragonCode.Level.INFO -> Color.parseColor("#4CAF50")
    }
}
