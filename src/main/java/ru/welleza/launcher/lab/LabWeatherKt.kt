@file:JvmName("LabWeatherKt")

package ru.welleza.launcher.lab

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.roundToInt

internal fun parseForecast(payload: String, now: Long): Forecast {
    val timeseries = JSONObject(payload)
        .getJSONObject("properties")
        .getJSONArray("timeseries")
    /**
     * Non-lenient UTC parsing of timestamps ending in a literal Z.
     */
    val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
        isLenient = false
    }

    /**
     * Throws if no entry has a finite temperature. In request this escapes before the cache
     * update, so next_request keeps its one-minute retry.
     */
    val forecast = requireNotNull(
        (0 until timeseries.length()).asSequence()
            .mapNotNull { index ->
                val entry = timeseries.getJSONObject(index)
                val validAt = time.parse(entry.getString("time"))?.time ?: return@mapNotNull null
                val temperature = entry.getJSONObject("data")
                    .getJSONObject("instant")
                    .getJSONObject("details")
                    .getDouble("air_temperature")
                // NaN or infinite temperatures are dropped rather than rounded.
                if (temperature.isFinite()) Forecast(temperature.roundToInt(), validAt) else null
            }
            .minByOrNull { abs(it.validAt - now) },
    )
    // The closest reading must be within three hours of now
    require(abs(forecast.validAt - now) <= 3 * 60 * 60 * 1000L)
    return forecast
}
