package ru.welleza.launcher.voice

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import ru.welleza.launcher.assistant.VoskSpeechEngine
import ru.welleza.launcher.log.DragonLog

/**
 * Приём сигнала «готовься!»: прогревает движок Vosk.
 *
 * Сигнал принимается только от пакета с той же подписью, не чаще одного раза
 * в [OKNO_MS] и только при достаточном запасе свободной памяти.
 */
class WarmupReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION = "ru.welleza.speech.GOTOVSYA"
        const val EXTRA_OT = "ot"

        /** Минимальный промежуток между прогревами. */
        private const val OKNO_MS = 30_000L

        /** Минимум свободной памяти, нужный для прогрева. */
        private const val ZAPAS_BYTES = 300L * 1024 * 1024

        /**
         * Kept in the companion so the last accepted time outlives each receiver instance.
         */
        @Volatile
        private var poslednijPodjem = 0L
    }

    override fun onReceive(context: Context, intent: Intent) {
        val log = DragonLog(context)
        // A blank sender extra is treated as absent and rejected.
        val ot = otpravitel(intent)
        if (!svoi(context, ot)) {
            log.event("warmup_signal", false, "chuzhoy ${ot ?: "?"}")
            return
        }
        val seychas = System.currentTimeMillis()
        if (seychas - poslednijPodjem < OKNO_MS) {
            log.event("warmup_signal", false, "slishkom_chasto")
            return
        }
        // The window starts before the memory check, so a signal refused for low memory still
        // blocks others for 30 s. Example: accepted at 0 s, refused at 20 s, accepted at 31 s.
        poslednijPodjem = seychas
        if (!estMesto(context)) {
            log.event("warmup_signal", false, "malo_pamyati")
            return
        }
        log.event("warmup_signal", true, ot)
        VoskSpeechEngine.warmUp(context.applicationContext, log)
    }

    private fun otpravitel(intent: Intent): String? =
        intent.getStringExtra(EXTRA_OT)?.takeIf { it.isNotBlank() }

    private fun svoi(context: Context, ot: String?): Boolean {
        // Our own name would match itself, so it proves nothing about the sender.
        if (ot.isNullOrBlank() || ot == context.packageName) return false
        return try {
            context.packageManager.checkSignatures(context.packageName, ot) ==
                PackageManager.SIGNATURE_MATCH
        } catch (e: Exception) {
            // Any error while comparing signatures counts as a foreign sender.
            false
        }
    }

    private fun estMesto(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            // Both the system low-memory flag and the 300 MiB margin must pass; an error means no
            // warmup.
            !info.lowMemory && info.availMem > ZAPAS_BYTES
        } catch (e: Exception) {
            false
        }
    }
}
