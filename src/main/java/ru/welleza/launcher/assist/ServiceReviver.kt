package ru.welleza.launcher.assist

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import ru.welleza.launcher.log.DragonLog

/**
 * Заставить Android считать сервис запущенным заново, когда он по любой причине
 * исчез, а выключатель раньше был включен.
 *
 * АККУРАТНО С РАЗРЕШЕНИЕМ (это же настройки Android, а не твои данные):
 *  • запись в secure-настройки идет ТОЛЬКО если нам даден WRITE_SECURE_SETTINGS,
 *    иначе метод молча не делает ничего;
 *  • чужие сервисы в списке включенных остаются на месте.
 */
object ServiceReviver {

    fun allowed(context: Context): Boolean =
        context.packageManager.checkPermission(
            Manifest.permission.WRITE_SECURE_SETTINGS,
            context.packageName,
        ) == PackageManager.PERMISSION_GRANTED

    /** Виден ли нам выключатель в списке включенных служб. */
    fun enabled(context: Context): Boolean = try {
        val current = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ).orEmpty()
        current.contains(context.packageName)
    } catch (_: Exception) { false }

    /**
     * Сервис значится в списке включенных, но не привязан: убрать себя из списка
     * и через паузу вернуть, чтобы Android привязал сервис заново.
     * Возвращает true, если перепривязка запущена.
     */
    fun rebindIfStale(context: Context): Boolean {
        if (!allowed(context) || !enabled(context)) return false
        if (DragonAccessibilityService.isBound()) return false
        if (rebinding) return false // уже идет
        return try {
            val app = context.applicationContext
            val me = ComponentName(app, DragonAccessibilityService::class.java).flattenToString()
            val resolver = app.contentResolver
            val current = Settings.Secure.getString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty().split(':').filter { it.isNotBlank() && it != me }

            // Два шага: сначала список без нас, через паузу — снова с нами.
            rebinding = true
            Settings.Secure.putString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                current.joinToString(":"),
            )
            val log = DragonLog(app)
            handler.postDelayed({
                try {
                    Settings.Secure.putString(
                        resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        (current + me).joinToString(":"),
                    )
                    Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                } catch (e: Exception) {
                    log.event("service_rebind", false, e.javaClass.simpleName)
                }
                // Успех проверяем через паузу: bind приходит не мгновенно.
                handler.postDelayed({
                    rebinding = false
                    val bound = DragonAccessibilityService.isBound()
                    log.event(
                        "service_rebind", bound,
                        if (bound) "bound" else "still_unbound",
                    )
                }, REBIND_CHECK_MS)
            }, REBIND_PAUSE_MS)
            true
        } catch (_: Exception) { rebinding = false; false }
    }

    @Volatile private var rebinding = false
    private val handler = Handler(Looper.getMainLooper())

    // Пауза между двумя шагами и задержка проверки успеха.
    private const val REBIND_PAUSE_MS = 2000L
    private const val REBIND_CHECK_MS = 4000L

    /**
     * Включить сервис в Настройках. Возвращает true, если реально сделано.
     */
    fun revive(context: Context): Boolean {
        if (!allowed(context)) return false
        if (enabled(context)) return false
        return try {
            val me = ComponentName(context, DragonAccessibilityService::class.java)
                .flattenToString()
            val resolver = context.contentResolver
            val current = Settings.Secure.getString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ).orEmpty().split(':').filter { it.isNotBlank() }.toMutableList()
            current.add(me)
            Settings.Secure.putString(
                resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                current.joinToString(":"),
            )
            Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            true
        } catch (_: Exception) { false }
    }
}
