package ru.welleza.launcher.son

import android.content.Context

// SKELETON: to be written (issue 5).
object SonPredupredenie {
    fun pokazat(context: Context) {}
    fun zabyt() {}
}
