/*
 * Turns TCL vendor key-down broadcasts into the launcher's assigned key actions while the
 * accessibility service is not bound. register() attaches one receiver to the given context. Each
 * broadcast must pass the action check, the bound-state check, a positive keycode, a mapping in
 * KeyActions.codes and a 600 ms repeat window. It is then handed to perform(), which starts the
 * matching activity or only logs. The registered flag keeps register() and unregister() paired,
 * and lastAt is the debounce stamp shared across broadcasts.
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
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.launcher.AppHistory
import ru.welleza.launcher.log.DragonLog

/**
 * Запасной путь для вендорных кнопок пульта TCL.
 *
 * Ловит широковещательное USERSTATE_KEYDOWN и выполняет действие, назначенное
 * кнопке, пока сервис спецвозможностей не привязан. Когда сервис привязан,
 * кнопки обрабатывает он, и здесь событие пропускается.
 */
class VendorKeyFallback(private val context: Context) {

    private val log by lazy { DragonLog(context) }
    /**
     * Set only after registerReceiver succeeds, so a failed attempt can be retried by calling
     * register() again, and unregister() does not touch a receiver that was never attached.
     */
    private var registered = false
    /**
     * Elapsed-realtime stamp of the last accepted press; rejected presses leave it unchanged.
     */
    private var lastAt = 0L

    fun register() {
        if (registered) return
        try {
            val filter = IntentFilter(ACTION)
            // Вендорный broadcast приходит от другого пакета, поэтому приемник экспортирован.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
            registered = true
        } catch (e: Exception) {
            log.event("vendor_key_fallback_failed", false, e.javaClass.simpleName)
        }
    }

    fun unregister() {
        if (!registered) return
        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
        registered = false
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread, and lastAt is read and
     * written only here.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            if (intent?.action != ACTION) return
            // Сервис спецвозможностей привязан — кнопки обрабатывает он.
            if (DragonAccessibilityService.isBound()) return

            val key = try { intent.getIntExtra("keycode", -1) } catch (_: Exception) { -1 }
            // A missing extra or a failed read yields -1, and zero or negative codes are dropped
            // here before the mapping lookup.
            if (key <= 0) return
            // Кнопки без назначенного действия пропускаем.
            val action = try { KeyActions.codes(context)[key] } catch (_: Exception) { null } ?: return

            // Повтор одного нажатия в пределах SAME_PRESS_MS отбрасываем.
            val now = SystemClock.elapsedRealtime()
            // Example: presses at 1000 and 1400 ms differ by 400, which is under 600, so the
            // second is dropped; a third at 1700 is compared with 1000, not 1400, and passes.
            if (now - lastAt < SAME_PRESS_MS) return
            lastAt = now

            log.event(
                "vendor_key_fallback", true,
                "keycode=$key " + action.describe(),
            )
            perform(action)
            // Домашняя кнопка TCL с другим назначением: повторить действие через паузу.
            if (key == TCL_HOME_KEYCODE && action != KeyAction.Home && action != KeyAction.Tv) {
                // For the TCL home key mapped to something other than Home or Tv, the action runs
                // a second time 700 ms later; Home already repeats itself inside perform, and Tv
                // does nothing.
                Handler(Looper.getMainLooper()).postDelayed({ perform(action) }, HOME_RETRY_MS)
            }
        }
    }

    /** Выполнить действие, назначенное кнопке. */
    internal fun perform(action: KeyAction) {
        // Any exception thrown by an action, including startActivity failures for Favorites,
        // LastApp and App, lands in the outer catch and is logged with the action description and
        // exception class.
        try {
            when (action) {
                KeyAction.Voice -> {
                    // Без сервиса голосовое действие недоступно: только отметка в журнале.
                    log.event("voice_key_no_service", false, "fallback")
                }
                KeyAction.Tv -> {
                    // ТВ-кнопку здесь не обрабатываем.
                }
                KeyAction.Home -> {
                    // Runs once now and once more after HOME_RETRY_MS, both times with SINGLE_TOP
                    // and CLEAR_TOP so an existing MainActivity in the task is brought forward;
                    // each attempt logs its own failure and never reaches the outer catch.
                    val open = Runnable {
                        try {
                            context.startActivity(
                                Intent(context, MainActivity::class.java)
                                    .addFlags(
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                            Intent.FLAG_ACTIVITY_NEW_TASK,
                                    ),
                            )
                        } catch (e: Exception) {
                            log.event(
                                "home_open_failed", false,
                                "fallback " + e.javaClass.simpleName,
                            )
                        }
                    }
                    open.run()
                    // Повторный запуск через HOME_RETRY_MS.
                    Handler(Looper.getMainLooper()).postDelayed(open, HOME_RETRY_MS)
                }
                KeyAction.Favorites -> context.startActivity(
                    Intent(context, FavoritesActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        ),
                )
                KeyAction.LastApp -> {
                    val last = AppHistory(context).previous(context.packageName)
                    // When AppHistory has no previous package, or that package has no launch
                    // intent, the main screen is opened instead.
                    val intent = last?.let { launchIntent(it) } ?: Intent(context, MainActivity::class.java)
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                is KeyAction.App -> {
                    val launch = launchIntent(action.packageName)
                    if (launch == null) {
                        log.event("key_action_failed", false, "fallback not_installed ${action.packageName}")
                    } else {
                        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }
        } catch (e: Exception) {
            log.event("key_action_failed", false, "fallback ${action.describe()} ${e.javaClass.simpleName}")
        }
    }

    /**
     * Prefers the TV (leanback) launcher entry and falls back to the ordinary launcher entry; null
     * means neither exists, which the App branch logs as not installed.
     */
    internal fun launchIntent(pkg: String): Intent? =
        context.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: context.packageManager.getLaunchIntentForPackage(pkg)

    companion object {
        private const val ACTION = "tcl.sys.intent.action.USERSTATE_KEYDOWN"
        private const val SAME_PRESS_MS = 600L
        /** Код домашней кнопки пульта TCL. */
        private const val TCL_HOME_KEYCODE = 4137
        /** Через сколько повторить действие. */
        private const val HOME_RETRY_MS = 700L
    }
}
