/*
 * Runs a sticky foreground service whose lifetime bounds the screen-wake and vendor-key listeners,
 * which are registered in onCreate and unregistered in onDestroy. Each start, including repeated
 * calls of start(), re-posts the notification. It also starts or stops the hotkey log reader
 * depending on whether its file exists, and asks ServiceReviver to rebind a stale accessibility
 * service. The companion's start() uses startForegroundService on Android 8+ and startService
 * below that.
 */
package ru.welleza.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import ru.welleza.launcher.assist.HotkeyLogTrigger
import ru.welleza.launcher.assist.ServiceReviver
import ru.welleza.launcher.assist.VendorKeyFallback
import ru.welleza.launcher.assist.WakeReceiver
import ru.welleza.launcher.log.DragonLog

/**
 * Сторож: служба переднего плана, которая держит процесс живым. Пока она
 * работает, слушаются пробуждение экрана, вендорные кнопки пульта и (при
 * файле hotkey-log.txt) журнал кнопок, а каждый запуск проверяет привязку
 * службы специальных возможностей.
 */
class KeepAliveService : Service() {

    /**
     * Created on first use in onCreate, when the service already has a context; onDestroy
     * unregisters these same instances.
     */
    private val log by lazy { DragonLog(this) }
    private val wake by lazy { WakeReceiver(this) }
    private val vendorKeys by lazy { VendorKeyFallback(this) }
    /**
     * Non-null only while the hotkey file existed at the latest start; watchHotkeys keeps at most
     * one reader.
     */
    private var hotkeys: HotkeyLogTrigger? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wake.register()
        vendorKeys.register()
        log.event("keepalive_start", true)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start comes through startForegroundService, so every start answers with
        // startForeground.
        try {
            // A refused startForeground is only logged, and the hotkey and rebind checks below
            // still run.
            startForeground(NOTIFICATION_ID, notification())
        } catch (e: Exception) {
            log.event("keepalive_foreground", false, e.javaClass.simpleName)
        }
        watchHotkeys()
        ServiceReviver.rebindIfStale(this)
        // After the process is killed, the system recreates the service and calls this again with
        // a null intent, which is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        hotkeys?.stop()
        hotkeys = null
        wake.unregister()
        vendorKeys.unregister()
        super.onDestroy()
    }

    /** Журнал кнопок читается, пока есть файл hotkey-log.txt. */
    private fun watchHotkeys() {
        val on = File(getExternalFilesDir(null), HOTKEY_FILE).exists()
        // A running reader is kept, so a repeated start never opens a second one; deleting the
        // file stops it on the next start.
        if (on && hotkeys == null) hotkeys = HotkeyLogTrigger(this, log).also { it.start() }
        if (!on) {
            hotkeys?.stop()
            hotkeys = null
        }
    }

    private fun notification(): Notification {
        // From Android 8 the channel, not the builder, carries the importance; creating an
        // existing channel again does not add a second one.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL, getString(R.string.keepalive_channel), NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = getString(R.string.keepalive_channel_about)
                setShowBadge(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
        }
        // Ongoing keeps the notification from being swiped away while the service runs.
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.keepalive_text))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "keepalive"
        /**
         * The same id on every start makes startForeground replace the notification instead of
         * adding another.
         */
        private const val NOTIFICATION_ID = 1001
        private const val HOTKEY_FILE = "hotkey-log.txt"

        /** Запустить сторожа; повторный вызов только повторяет проверки. */
        fun start(context: Context) {
            val intent = Intent(context, KeepAliveService::class.java)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                // Android 12+ refuses a foreground start from the background outside the boot
                // window.
                DragonLog(context).event("keepalive_start", false, e.javaClass.simpleName)
            }
        }
    }
}
