/*
 * Lists wallpaper quality choices, each with a title and a target pixel height, and persists the
 * choice by name. AUTO and UHD share 2160, and a missing or unknown stored name reads as AUTO.
 */
package ru.welleza.launcher.theme

import android.content.Context
import ru.welleza.launcher.R

internal enum class PhotoQuality(val title: Int, val height: Int) {
    AUTO(R.string.photos_auto, 2160),
    UHD(R.string.photos_4k, 2160),
    QHD(R.string.photos_2k, 1440),
    FHD(R.string.photos_1k, 1080);

    fun save(context: Context) {
        wallpaperPrefs(context).edit().putString("quality", name).apply()
    }

    companion object {
        fun current(context: Context): PhotoQuality {
            return entries.firstOrNull { it.name == wallpaperPrefs(context).getString("quality", null) } ?: AUTO
        }
    }
}
