package ru.welleza.launcher.commands

import android.content.Context
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.voice.Speaker

// SKELETON: to be written (issue 3).
class CommandExecutor(
    private val context: Context,
    private val apps: AppsRepository,
    private val speaker: Speaker,
) {
    fun openApp(entry: AppEntry): ExecResult = ExecResult(false, "")
    fun execute(command: ParsedCommand): ExecResult = ExecResult(false, "")
}
