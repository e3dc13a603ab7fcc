/*
 * Shows a temperature for one fixed location on a chip and in a dialog, fetched over HTTP and kept
 * in a private SharedPreferences cache. refreshIfDue redraws the chip from the cache, then, unless
 * a request is running or the stored next_request time is still ahead, starts a thread whose
 * request call fetches, parses through parseForecast and stores the result. Back on the UI thread
 * it redraws the chip and any open dialog. show calls refreshIfDue first, so opening the dialog
 * can also start a fetch.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.app.AlertDialog
import android.util.Log
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

import ru.welleza.launcher.R

internal class LabWeather(
    private val activity: Activity,
    private val chip: TextView,
) {
    private val cache = activity.getSharedPreferences("lab_weather", Activity.MODE_PRIVATE)
    /**
     * The open dialog, kept so a finished request can replace its message.
     */
    private var forecastDialog: AlertDialog? = null
    private var loading = false

    fun show() {
        refreshIfDue()
        val forecast = cachedForecast()?.let(::summary)
            ?: activity.getString(if (loading) R.string.lab_weather_loading else R.string.lab_weather_error)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.lab_weather_city)
            .setMessage(forecast)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        // The identity check keeps a newer dialog's reference when an older dialog is dismissed
        // after show ran twice.
        dialog.setOnDismissListener { if (forecastDialog === dialog) forecastDialog = null }
        dialog.show()
        forecastDialog = dialog
    }

    fun refreshIfDue() {
        refreshChip()
        // next_request defaults to 0, so the first call on a fresh cache fetches.
        if (loading || System.currentTimeMillis() < cache.getLong("next_request", 0)) return

        loading = true
        // Storing a one-minute backoff before the thread starts means a failure that never reaches
        // request's cache write, such as an exception or a 500, still waits RETRY_DELAY before the
        // next try.
        cache.edit()
            .putLong("next_request", System.currentTimeMillis() + RETRY_DELAY)
            .apply()

        Thread {
            // Any exception, including the size check and parse failures, becomes null here.
            val forecast = runCatching(::request).getOrNull()
            activity.runOnUiThread {
                loading = false
                // loading is cleared before this check, so a finishing activity does not block
                // later refreshes.
                if (activity.isDestroyed || activity.isFinishing) return@runOnUiThread
                refreshChip()
                // On a failed fetch the dialog falls back to whatever forecast is still cached.
                forecastDialog?.takeIf(AlertDialog::isShowing)?.setMessage(
                    (forecast ?: cachedForecast())?.let(::summary)
                        ?: activity.getString(R.string.lab_weather_error),
                )
            }
        }.start()
    }

    private fun request(): Forecast? {
        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000
            readTimeout = 6000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "LauncherTVLab/0.1 https://launcher.example")
            setRequestProperty("Accept", "application/json")
            // The conditional header is sent only when a body is cached, because a 304 reuses that
            // body.
            if (cache.contains("payload")) cache.getString("last_modified", null)
                ?.let { setRequestProperty("If-Modified-Since", it) }
        }

        try {
            val status = connection.responseCode
            val now = System.currentTimeMillis()
            // Example: with no Expires header getHeaderFieldDate returns 0, so the next request
            // waits three hours; an Expires five hours ahead wins instead.
            val nextRequest = max(
                now + THREE_HOURS,
                connection.getHeaderFieldDate("Expires", 0L),
            )
            // A 203 only logs a warning and is then read and cached like a 200.
            if (status == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) Log.w("LabWeather", "MET Locationforecast returned HTTP 203")
            else if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Only 403 and 429 push the next try out to nextRequest; other failures keep the
                // one-minute delay already stored.
                if (status == HttpURLConnection.HTTP_FORBIDDEN || status == 429) cache.edit().putLong("next_request", nextRequest).apply()
                return null
            }

            val payload = if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                cache.getString("payload", null) ?: return null
            } else connection.inputStream.bufferedReader().use {
                // Read the body in chunks, refusing anything longer than 512000 chars
                val buffer = CharArray(4096)
                val builder = StringBuilder()
                while (true) {
                    val read = it.read(buffer)
                    if (read == -1) break
                    // The check throws IllegalStateException, which runCatching in refreshIfDue
                    // turns into a failed fetch.
                    check(builder.length + read <= 512_000)
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            }
            // Parsing runs before any cache write, so a payload that parseForecast rejects leaves
            // the previous cache untouched.
            val forecast = parseForecast(payload, now)
            cache.edit()
                .apply {
                    if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        putString("last_modified", connection.getHeaderField("Last-Modified"))
                    }
                }
                .putLong("next_request", nextRequest)
                .putString("payload", payload)
                .putInt("temperature", forecast.temperature)
                .putLong("valid_at", forecast.validAt)
                .apply()
            return forecast
        } finally {
            connection.disconnect()
        }
    }

    private fun refreshChip() {
        val forecast = cachedForecast()
        chip.text = when {
            forecast == null -> activity.getString(R.string.lab_weather_title)
            isStale(forecast) -> activity.getString(R.string.lab_weather_stale_chip, forecast.temperature.signed())
            else -> activity.getString(R.string.lab_weather_chip, forecast.temperature.signed())
        }
    }

    private fun cachedForecast(): Forecast? {
        val validAt = cache.getLong("valid_at", 0)
        // A temperature of 0 is valid, so it is checked by key presence, while valid_at must be
        // positive.
        if (!cache.contains("temperature") || validAt <= 0) return null
        return Forecast(cache.getInt("temperature", 0), validAt)
    }

    private fun summary(forecast: Forecast): String {
        // A stale reading shows its date and a fresh one only its time, in the device's format.
        val format = if (isStale(forecast)) android.text.format.DateFormat.getDateFormat(activity) else
            android.text.format.DateFormat.getTimeFormat(activity)
        val formatter = format.apply {
            timeZone = TimeZone.getTimeZone("Europe/Kaliningrad")
        }
        return activity.getString(
            R.string.lab_weather_summary,
            formatter.format(Date(forecast.validAt)),
            forecast.temperature.signed(),
        )
    }

    /**
     * Because of abs, a reading more than three hours in the future also counts as stale.
     */
    private fun isStale(forecast: Forecast) =
        abs(System.currentTimeMillis() - forecast.validAt) > THREE_HOURS

    /**
     * Example: 5 becomes "+5", while -3 and 0 print unchanged.
     */
    private fun Int.signed() = if (this > 0) "+$this" else toString()

    private companion object {
        const val ENDPOINT = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=54.7104&lon=20.4522"
        const val RETRY_DELAY = 60_000L
        const val THREE_HOURS = 3 * 60 * 60 * 1000L
    }
}

/**
 * Returns the timeseries entry closest to now as a rounded air temperature; throws if the JSON
 * lacks the expected path, no entry yields a finite value, or the closest one is over three hours
 * away.
 */
internal fun parseForecast(payload: String, now: Long): Forecast {
    val timeseries = JSONObject(payload)
        .getJSONObject("properties")
        .getJSONArray("timeseries")
    val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    // On equal distance minByOrNull keeps the earlier entry; requireNotNull throws
    // IllegalArgumentException when no entry remains.
    val forecast = requireNotNull(
        (0 until timeseries.length()).asSequence()
            .mapNotNull { index ->
                val entry = timeseries.getJSONObject(index)
                val validAt = time.parse(entry.getString("time"))?.time ?: return@mapNotNull null
                val temperature = entry.getJSONObject("data")
                    .getJSONObject("instant")
                    .getJSONObject("details")
                    .getDouble("air_temperature")
                // Example: 2.5 rounds to 3 and -2.5 to -2, as roundToInt rounds halves up; NaN or
                // infinity drops the entry.
                if (temperature.isFinite()) Forecast(temperature.roundToInt(), validAt) else null
            }
            .minByOrNull { abs(it.validAt - now) },
    )
    // The closest reading must be within three hours of now
    require(abs(forecast.validAt - now) <= 3 * 60 * 60 * 1000L)
    return forecast
}
