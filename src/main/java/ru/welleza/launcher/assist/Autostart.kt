package ru.welleza.launcher.assist

import android.content.Context

// SKELETON: to be written (issue 5).
object Autostart {
    fun enabled(context: Context): Boolean = false
    fun set(context: Context, on: Boolean) {}
}
