package ru.welleza.launcher.launcher

import android.graphics.drawable.Drawable

/** A launchable application. */
data class AppEntry(
    val label: String,
    val packageName: String,
    val icon: Drawable,
    /** Optional TV banner of the app. */
    val banner: Drawable? = null,
)
