package ru.welleza.launcher.assist

import android.content.Context

// SKELETON: to be written (issue 5).
object DeviceFace {
    fun current(context: Context): String = "other"
    fun defaultVoiceKeys(context: Context): String = "voice"
    fun isSber(context: Context): Boolean = false
}
