/*
 * Shows counts on two home cards, read from a small JSON manifest. refresh takes a local manifest
 * from the app's external files directory, or else the copy cached in preferences, into snapshot
 * and renders it. Without a local manifest it reposts itself every REFRESH_MS on the first card's
 * view. It also fetches the manifest on a background thread through request, at most once per
 * interval. A fetched result is cached and rendered back on the UI thread, so snapshot and loading
 * change only there and in refresh. pause cancels the scheduled refresh.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import ru.welleza.launcher.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Date
import org.json.JSONObject

private const val SOCIAL_URL = "https://social.example/tv/social-widgets.json"
private const val REFRESH_MS = 5 * 60_000L

/** Read-only counts from one bounded manifest for the home social widgets. */
internal class SocialWidgets(private val activity: Activity) {
    /**
     * Key "data" holds the last fetched manifest as JSON, and key "checked" holds the time of the
     * last fetch attempt in milliseconds.
     */
    private val prefs = activity.getSharedPreferences("social_widgets", Context.MODE_PRIVATE)
    /**
     * Lazy, so findViewById runs at first use after the layout exists. A click on the
     * HomeWidget.VK card opens VkWidgetPage; any other card shows the details dialog.
     */
    private val cards by lazy {
        arrayOf(
            Card("max", HomeWidget.MAX, activity.findViewById(R.id.labMaxCount)),
            Card("vk", HomeWidget.VK, activity.findViewById(R.id.labVkCount))
        ).toList().onEach { card ->
            card.view.setOnClickListener {
                if (card.widget == HomeWidget.VK) VkWidgetPage.open(activity) else showDetails(card)
            }
        }
    }
    /**
     * One Runnable instance is used, so the removeCallbacks call in pause matches what was posted.
     */
    private val refreshTask = Runnable { refresh() }
    private var loading = false
    private var snapshot = JSONObject()

    fun pause() {
        cards.first().view.removeCallbacks(refreshTask)
    }

    fun refresh() {
        // Clearing first keeps repeated refresh calls from stacking timers.
        pause()
        // A local manifest of at most 8 KiB overrides the cached data and disables fetching.
        val external = activity.getExternalFilesDir(null)
            ?.let { File(it, "social-widgets.json") }
            ?.takeIf { it.isFile && it.length() in 1..8192L }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
        // Malformed cached JSON becomes an empty object, so every card shows a dash.
        snapshot = external ?: runCatching {
            JSONObject(prefs.getString("data", "{}") ?: "{}")
        }.getOrDefault(JSONObject())
        render()
        // A local manifest, or no visible card, ends polling here with no timer posted.
        if (external != null || cards.none { it.widget.isVisible(activity) }) return
        // Rescheduling comes before the loading and age checks, so polling continues even when
        // this call skips the fetch.
        cards.first().view.postDelayed(refreshTask, REFRESH_MS)
        if (loading) return
        val now = System.currentTimeMillis()
        val age = now - prefs.getLong("checked", 0L)
        // If the last check was 2 minutes ago, the age is 120000, below 300000, so the fetch is
        // skipped. A negative age falls outside the range and fetches. The timestamp is stored
        // before fetching, so a failed fetch also waits a full interval.
        if (age in 0 until REFRESH_MS) return
        prefs.edit().putLong("checked", now).apply()
        loading = true
        Thread {
            // Any exception yields null, and the previous cached data stays in place.
            val result = runCatching { request() }.getOrNull()
            activity.runOnUiThread {
                loading = false
                if (result != null) {
                    // The result is cached even when the activity is closing; only rendering is
                    // skipped.
                    prefs.edit().putString("data", result.toString()).apply()
                    if (!activity.isDestroyed && !activity.isFinishing) {
                        snapshot = result
                        render()
                    }
                }
            }
        }.start()
    }

    private fun render() {
        cards.forEach { card ->
            card.view.visibility = if (card.widget.isVisible(activity)) View.VISIBLE else View.GONE
            val vk = card.widget == HomeWidget.VK
            val widgetHandle = if (vk) VkWidgetPage.handle(activity) else null
            val row = snapshot.optJSONObject(card.id)
            // When the widget has a handle, the count is used only if the row's handle matches it
            // ignoring case ("abc" matches "ABC"). Otherwise the label shows the handle cut to 22
            // characters.
            val count = if (widgetHandle == null || row?.optString("handle").equals(widgetHandle, true)) {
                row?.optLong("count", -1) ?: -1L
            } else -1L
            val label = activity.getString(card.widget.label)
            val demo = if (snapshot.optBoolean("demo")) " · ${activity.getString(R.string.lab_social_demo)}" else ""
            card.view.text = when {
                count >= 0 -> "$label$demo · ${NumberFormat.getIntegerInstance().format(count)}"
                widgetHandle != null -> "$label$demo · ${widgetHandle.take(22)}"
                else -> "$label$demo · —"
            }
        }
    }

    private fun showDetails(card: Card) {
        val row = snapshot.optJSONObject(card.id)
        // A missing row or count gives -1, which selects the waiting text; the handle is not
        // compared here.
        val count = row?.optLong("count", -1) ?: -1L
        val updatedAt = row?.optLong("updated_at", 0) ?: 0L
        val message = if (count < 0) {
            activity.getString(R.string.lab_social_waiting)
        } else {
            buildString {
                if (snapshot.optBoolean("demo")) appendLine(activity.getString(R.string.lab_social_demo))
                // The title is cut to 80 characters, and a blank title is left out.
                row?.optString("title")?.take(80)?.takeIf { it.isNotBlank() }?.let { appendLine(it) }
                appendLine(activity.getString(
                    R.string.lab_social_count,
                    NumberFormat.getIntegerInstance().format(count)
                ))
                if (updatedAt > 0) {
                    // updated_at is read as seconds and converted to milliseconds for Date.
                    val date = Date(updatedAt * 1000)
                    append(activity.getString(
                        R.string.lab_social_updated,
                        DateFormat.getDateFormat(activity).format(date),
                        DateFormat.getTimeFormat(activity).format(date)
                    ))
                }
            }
        }
        AlertDialog.Builder(activity)
            .setTitle(card.widget.label)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun request(): JSONObject {
        val connection = URL(SOCIAL_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        return try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK)
            val text = connection.inputStream.bufferedReader().use { stream ->
                val output = StringBuilder()
                val buffer = CharArray(1024)
                // The body is read in chunks of 1024 characters while the total is 8192 or less.
                // An exactly 8192-character body ends at EOF and passes. A 9000-character body
                // reaches 9216 characters, exits the loop and fails the check.
                while (output.length <= 8192) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    output.appendRange(buffer, 0, count)
                }
                check(output.length <= 8192)
                output.toString()
            }
            // Only schema 1 without the demo flag is accepted, so a demo manifest can come only
            // from the local file.
            JSONObject(text).also { value ->
                check(value.optInt("schema") == 1 && !value.optBoolean("demo"))
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * id is the manifest key for the card's row, widget supplies its label and visibility, and
     * view shows the text.
     */
    private data class Card(val id: String, val widget: HomeWidget, val view: TextView)
}
