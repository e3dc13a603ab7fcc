package ru.welleza.launcher.theme

import android.app.Activity
import android.os.Build
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes

/** Resolves a color resource against the activity's theme where the platform supports it. */
@ColorInt
fun Activity.colorOf(@ColorRes id: Int): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(id, theme)
    else @Suppress("DEPRECATION") resources.getColor(id)
