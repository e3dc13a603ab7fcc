package ru.welleza.launcher.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import ru.welleza.launcher.log.DragonLog

/**
 * Статус PackageInstaller-сессии. Если нужно подтверждение пользователя,
 * confirm-запрос отдаётся обработчику onConfirmNeeded, а без него
 * стартуется прямо из контекста ресивера.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val log = DragonLog(context)
        // A missing status gives STATUS_FAILURE, which is handled by the failure branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val version = intent.getStringExtra(EXTRA_VERSION) ?: "?"
        // The system names the package; sessions of other callers name it in their own extra.
        val pkg = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            ?: intent.getStringExtra(EXTRA_PACKAGE) ?: context.packageName
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm == null) { log.event("update_confirm_failed", false, "no_intent"); return }
                // The volatile handler is read once, so it cannot become null between the check
                // and the call.
                val handler = onConfirmNeeded
                if (handler != null) {
                    // обработчик зарегистрирован — отдаём запрос ему
                    handler(confirm)
                    log.event("update_confirm_shown", true, "$version from_screen")
                } else {
                    // обработчика нет — пробуем старт из контекста ресивера
                    try {
                        // The receiver context is not an Activity, so NEW_TASK is required. The
                        // system may still refuse or throw when the app is in the background, and
                        // that is logged.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        log.event("update_confirm_shown", true, "$version from_background")
                    } catch (e: Exception) {
                        log.event("update_confirm_failed", false, e.javaClass.simpleName)
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                log.event("update_installed", true, "$pkg $version")
                onFinished?.invoke(pkg, true)
            }
            else -> {
                val raw = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                log.event("update_install_failed", false, "$pkg status=$status ${raw ?: ""}")
                // A conflict or incompatible status is what an APK signed with another key gets.
                if (status == PackageInstaller.STATUS_FAILURE_CONFLICT ||
                    status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) onSignatureClash?.invoke(pkg)
                onFinished?.invoke(pkg, false)
                // Aborted means the session was cancelled, usually at the confirmation step, so a
                // short notice is shown instead of the status code.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    Toast.makeText(context, "Обновление отменено", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "Обновление не установилось ($status)", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        const val ACTION = "ru.welleza.launcher.UPDATE_STATUS"
        const val EXTRA_VERSION = "version"
        const val EXTRA_PACKAGE = "package"

        /** Обработчик confirm-запроса установки, если он зарегистрирован. */
        @Volatile private var onConfirmNeeded: ((Intent) -> Unit)? = null
        /** Установка пакета закончилась: имя пакета и успех. */
        @Volatile private var onFinished: ((String, Boolean) -> Unit)? = null
        /** Пакет не встал поверх установленного с другой подписью. */
        @Volatile private var onSignatureClash: ((String) -> Unit)? = null

        fun setOnConfirmNeeded(handler: ((Intent) -> Unit)?) { onConfirmNeeded = handler }
        fun setOnFinished(handler: ((String, Boolean) -> Unit)?) { onFinished = handler }
        fun setOnSignatureClash(handler: ((String) -> Unit)?) { onSignatureClash = handler }
    }
}
