package ru.welleza.launcher.assistant

import android.content.Context
import ru.welleza.launcher.log.DragonLog

// SKELETON: to be written (issue 3).
object VoskModelInstaller {
    fun install(context: Context, log: DragonLog) {}
}
