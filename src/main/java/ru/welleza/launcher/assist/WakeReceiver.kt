/*
 * Watches screen, dream and TCL wake broadcasts and, after a real wake, brings MainActivity
 * forward after a 6 s delay. Sleep-start broadcasts stamp screenOffAt, and wake broadcasts go to
 * onWake. onWake merges signals within 30 s, then skips when autostart is off, this app is the
 * default home, the sleep lasted under 60 s or the main screen is showing. The delayed step tries
 * DragonAccessibilityService.openHome first and a direct startActivity second, recording the time
 * of a success in the same preferences file BootReceiver uses.
 */
package ru.welleza.launcher.assist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.log.DragonLog

/**
 * Включение экрана → через паузу вывести главную, если автозапуск включен,
 * мы не домашний экран по умолчанию, сон был не коротким и главная еще
 * не на экране.
 */
class WakeReceiver(private val context: Context) {

    private val log by lazy { DragonLog(context) }
    private var registered = false
    private var lastWakeAt = 0L
    /**
     * Zero until this instance sees its first screen-off or dream start; until then onWake reports
     * slept as -1.
     */
    private var screenOffAt = 0L

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    screenOffAt = SystemClock.elapsedRealtime()
                    log.event("screen_off", true)
                }
                Intent.ACTION_DREAMING_STARTED -> {
                    screenOffAt = SystemClock.elapsedRealtime()
                    log.event("screen_off", true, "dream")
                }
                Intent.ACTION_SCREEN_ON,
                TCL_STANDBY_OFF,
                Intent.ACTION_DREAMING_STOPPED,
                Intent.ACTION_USER_PRESENT,
                TCL_WAKE,
                -> onWake(intent.action ?: "?")
            }
        }
    }

    private fun onWake(action: String) {
        val now = SystemClock.elapsedRealtime()
        val slept = if (screenOffAt > 0) now - screenOffAt else -1L

        // Сигналы в пределах SAME_WAKE_MS считаем одним включением.
        if (now - lastWakeAt < SAME_WAKE_MS) return
        // The stamp is taken before the checks below, so a wake that gets skipped still opens a
        // new 30 s window that swallows any signal arriving after it.
        lastWakeAt = now

        log.event("wake_received", true, "$action slept=${slept}")

        // Автозапуск выключен.
        if (!Autostart.enabled(context)) {
            log.event("wake_autostart", true, "skipped off")
            return
        }
        // Мы уже домашний экран по умолчанию.
        if (isOurHome()) {
            log.event("wake_autostart", true, "skipped we_are_home")
            return
        }
        // Короткий сон — главную не выводим.
        if (slept in 0 until MIN_SLEEP_MS) {
            // Example: off at 100 000 ms and on at 130 000 ms gives slept 30 000, so the wake is
            // skipped; an unknown sleep of -1 falls outside 0 until 60 000 and does not block.
            log.event("wake_autostart", true, "skipped short_sleep=$slept")
            return
        }
        // Главная уже на экране.
        if (MainActivity.isOnScreen()) {
            log.event("wake_autostart", true, "skipped already_on_screen")
            return
        }
        // The conditions above are evaluated at wake time; after the 6 s pause only the launch
        // path is chosen, without checking them again.
        Handler(Looper.getMainLooper()).postDelayed({
            // Сначала через сервис спецвозможностей.
            if (DragonAccessibilityService.openHome("wake")) {
                log.event("wake_autostart", true, "by_service")
                markAutostart()
                return@postDelayed
            }
            // Иначе — обычным запуском активити.
            try {
                // Reached when openHome returns false; NEW_TASK allows starting from a
                // non-activity context, and CLEAR_TOP drops anything above an existing
                // MainActivity in its task.
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                log.event("wake_autostart", true, "by_context")
                markAutostart()
            } catch (e: Exception) {
                log.event("wake_autostart", false, e.javaClass.simpleName)
            }
        }, AUTOSTART_DELAY_MS)
    }

    private fun markAutostart() {
        try {
            // Uses the dragon_autostart file that BootReceiver also writes last_boot_received
            // into; failures to write are ignored.
            context.getSharedPreferences("dragon_autostart", Context.MODE_PRIVATE)
                .edit().putLong("last_autostart", System.currentTimeMillis()).apply()
        } catch (_: Exception) {}
    }

    private fun isOurHome(): Boolean = try {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Compares the package of the activity the system resolves for the HOME intent with ours;
        // any lookup failure counts as not home.
        context.packageManager.resolveActivity(home, 0)?.activityInfo?.packageName == context.packageName
    } catch (_: Exception) { false }

    fun register() {
        if (registered) return
        try {
            // Sleep and wake actions share one receiver, so screenOffAt and lastWakeAt are read
            // and written in one place.
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                addAction(Intent.ACTION_DREAMING_STARTED)
                addAction(Intent.ACTION_DREAMING_STOPPED)
                addAction(TCL_WAKE)
                addAction(TCL_STANDBY_OFF)
            }
            // EXPORTED: вендорные broadcast'ы TCL приходят от других пакетов.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            registered = true
            log.event("wake_watch", true)
        } catch (e: Exception) {
            log.event("wake_watch", false, e.javaClass.simpleName)
        }
    }

    fun unregister() {
        if (!registered) return
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        registered = false
    }

    companion object {
        // Пауза перед выводом главной.
        private const val AUTOSTART_DELAY_MS = 6_000L
        // Окно, в котором несколько сигналов пробуждения считаются одним.
        private const val SAME_WAKE_MS = 30_000L
        // Сон короче этого не считается выходом и возвращением.
        private const val MIN_SLEEP_MS = 60_000L
        private const val TCL_WAKE = "tcl.intent.action.WAKE_UP"
        private const val TCL_STANDBY_OFF = "android.intent.action.SCREEN_ON_TCL"
    }
}
