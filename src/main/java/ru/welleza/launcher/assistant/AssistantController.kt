package ru.welleza.launcher.assistant

import android.app.Activity
import ru.welleza.launcher.commands.CommandExecutor
import ru.welleza.launcher.commands.CommandRegistry
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.voice.Speaker

// SKELETON: to be written (issue 3).
class AssistantController(
    private val activity: Activity,
    private val registry: CommandRegistry,
    private val executor: CommandExecutor,
    private val speaker: Speaker,
    private val log: DragonLog,
    private val onState: (AssistantState, String?) -> Unit,
    private val onHeard: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
) {
    fun startListening() {}
    fun stopListening() {}
    fun release() {}
}
