package ru.welleza.launcher.assist

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.lab.IdleClockActivity
import ru.welleza.launcher.launcher.AppHistory
import ru.welleza.launcher.log.DragonLog

/**
 * Служба специальных возможностей WelleZa TV: кнопки пульта по keys.txt,
 * обучение новой кнопке, «домой», «назад», гашение экрана и учёт
 * приложения на экране для кнопки «последнее приложение».
 */
class DragonAccessibilityService : AccessibilityService() {

    private val log by lazy { DragonLog(this) }

    // Favorites, last app, home and app keys run through the fallback's dispatch, so both paths
    // act alike.
    private val keys by lazy { VendorKeyFallback(this) }

    // The key taken by learning: its release is swallowed too, so the system never sees half a press.
    private var learnedKey = -1

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        log.event("service_connected", true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Приложение, вышедшее на экран, запоминается для кнопки «последнее». */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Only launchable apps count: system panels and keyboards change windows too and cannot be
        // reopened.
        if (keys.launchIntent(pkg) == null) return
        AppHistory(this).noteForeground(pkg)
    }

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val code = event.keyCode
        // Learning takes the next key whatever it is bound to; it is cleared first so one press
        // teaches one key.
        val learn = onKeyLearn
        if (learn != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                onKeyLearn = null
                learnedKey = code
                learn(code, KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_"))
            }
            return true
        }
        if (code == learnedKey && event.action == KeyEvent.ACTION_UP) {
            learnedKey = -1
            return true
        }
        // Tv bindings are not in codes(), so those keys go on to the system.
        val action = try { KeyActions.codes(this)[code] } catch (_: Exception) { null } ?: return false
        // The press acts once; its release and repeats are swallowed with it.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            log.event("key_action", true, "keycode=$code ${action.describe()}")
            if (action == KeyAction.Voice) openVoicePanel() else keys.perform(action)
        }
        return true
    }

    private fun open(intent: Intent, what: String): Boolean = try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        log.event("service_open_failed", false, "$what ${e.javaClass.simpleName}")
        false
    }

    companion object {
        @Volatile private var instance: DragonAccessibilityService? = null

        /** Ждёт следующую кнопку для обучения: код и читаемое имя. */
        @Volatile var onKeyLearn: ((Int, String) -> Unit)? = null

        /** Служба привязана системой (а не только значится включённой). */
        fun isBound(): Boolean = instance != null

        /** Главная с голосовой панелью: сразу слушать. */
        fun openVoicePanel(): Boolean = instance?.let {
            it.open(
                Intent(it, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_START_LISTENING, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                "voice",
            )
        } ?: false

        /** Вывести нашу главную; [reason] идёт в журнал. */
        fun openHome(reason: String): Boolean = instance?.let {
            it.open(
                Intent(it, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                "home_$reason",
            ).also { ok -> if (ok) it.log.event("home_by_service", true, reason) }
        } ?: false

        fun globalHome(): Boolean = instance?.performGlobalAction(GLOBAL_ACTION_HOME) ?: false

        fun globalBack(): Boolean = instance?.performGlobalAction(GLOBAL_ACTION_BACK) ?: false

        /** Погасить экран: блокировка экрана (Android 9+). */
        fun pogasitEkran(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                instance?.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN) == true

        /** Открыть часы (экран покоя). */
        fun otkrytChasy(): Boolean = instance?.let {
            it.open(Intent(it, IdleClockActivity::class.java), "chasy")
        } ?: false

        /** Контекст привязанной службы — для окна поверх любых приложений; null без службы. */
        internal fun okno(): Context? = instance
    }
}
