package ru.welleza.launcher.assistant

import android.content.Context
import java.io.File

/**
 * Тайминги офлайн-команды: [settleMs] — сколько тишины ждать после последнего слова,
 * [earlyCommitMs] — сколько, когда услышанное уже готовая команда (0 и меньше — не раньше обычного).
 */
class VoiceTuning(val settleMs: Long, val earlyCommitMs: Long) {
    companion object {
        /** Файл настройки во внешней папке приложения: строки "settle=1500" и "early=600". */
        const val FILE = "voice-tuning.txt"
        private const val SETTLE_MS = 1_500L
        private const val EARLY_COMMIT_MS = 600L

        fun load(context: Context): VoiceTuning {
            // A missing or unreadable file, or a value that is not a number, keeps the default.
            val values = try {
                File(context.getExternalFilesDir(null), FILE).takeIf { it.isFile }?.readLines().orEmpty()
                    .map { it.split('=', limit = 2) }
                    .filter { it.size == 2 }
                    .associate { it[0].trim().lowercase() to it[1].trim().toLongOrNull() }
            } catch (_: Exception) { emptyMap() }
            return VoiceTuning(values["settle"] ?: SETTLE_MS, values["early"] ?: EARLY_COMMIT_MS)
        }
    }
}
