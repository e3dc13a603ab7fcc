package ru.welleza.launcher.assistant

import android.content.Context

// SKELETON: to be written (issue 3).
class VoiceTuning(val settleMs: Long, val earlyCommitMs: Long) {
    companion object {
        fun load(context: Context): VoiceTuning = VoiceTuning(1500L, 0L)
    }
}
