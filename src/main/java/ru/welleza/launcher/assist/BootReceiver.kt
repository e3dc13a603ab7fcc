package ru.welleza.launcher.assist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.welleza.launcher.KeepAliveService
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.son.SonTaymer

/**
 * Включение ТВ / обновление приложения → поднять сервис помощника и сторож
 * (KeepAliveService).
 *
 * Пишем в журнал, значится ли сервис в списке включенных, привязан ли он
 * и есть ли у нас право на запись в secure-настройки.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        val boot = action == Intent.ACTION_BOOT_COMPLETED
        val updated = action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!boot && !updated) return

        val log = DragonLog(context)

        // Метка момента включения ТВ.
        if (boot) {
            try {
                context.getSharedPreferences("dragon_autostart", Context.MODE_PRIVATE)
                    .edit().putLong("last_boot_received", System.currentTimeMillis()).apply()
            } catch (_: Exception) {}
        }

        log.event(
            if (updated) "update_received" else "boot_received",
            true,
            "a11y_listed=${ServiceReviver.enabled(context)} " +
                "bound=${DragonAccessibilityService.isBound()} " +
                "right=${ServiceReviver.allowed(context)}",
        )

        if (ServiceReviver.revive(context)) {
            log.event("service_revived_boot", true)
        }

        // Восстановить таймер сна.
        SonTaymer.vosstanovit(context, log)

        KeepAliveService.start(context)
    }
}
