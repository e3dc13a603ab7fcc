/*
 * Holds the two slideshow timings, each stored in milliseconds under its own key and limited to a
 * fixed list of choices.
 */
package ru.welleza.launcher.theme

import android.content.Context
import ru.welleza.launcher.R

internal enum class PhotoTiming(
    val title: Int,
    private val key: String,
    val choices: List<Int>,
    private val defaultValue: Int,
) {
    INTERVAL(
        R.string.photos_interval,
        "interval_ms",
        listOf(5_000, 10_000, 15_000, 30_000, 60_000, 120_000),
        10_000,
    ),
    FADE(
        R.string.photos_fade,
        "fade_ms",
        listOf(0, 500, 1_200, 2_000, 3_000, 4_000),
        1_200,
    );

    fun current(context: Context): Int {
        val value = wallpaperPrefs(context).getInt(key, defaultValue)
        // save stores any value, but a value outside choices reads back as the default, so
        // INTERVAL stored as 7000 returns 10000.
        return if (value in choices) value else defaultValue
    }

    fun save(context: Context, value: Int) {
        wallpaperPrefs(context).edit().putInt(key, value).apply()
    }
}
