/*
 * Scan runs a fixed series of device checks (microphone permission, speech recognition,
 * accessibility binding, log permission, default home, network and free storage) and turns each
 * failed one into an Issue. Most checks run inside safely, so a throwing check just adds nothing.
 * Unseen drops issues whose fingerprint is in the set stored in SharedPreferences, and markSeen
 * overwrites that set. BadgeLevel takes the highest-ordinal level among the unseen issues.
 */
package ru.welleza.launcher.diag

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.speech.SpeechRecognizer
import androidx.core.content.edit
import ru.welleza.launcher.assist.DragonAccessibilityService
import java.io.File

/**
 * DragonHealth: что сейчас не в порядке и что ещё не показано.
 */
class HealthMonitor(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Все найденные на сейчас проблемы. */
    fun scan(): List<Issue> {
        val out = mutableListOf<Issue>()

        // Микрофон / голосовой поиск
        safely {
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) out += Issue(DragonCode.MIC_NO_PERMISSION)
        }
        safely { if (!SpeechRecognizer.isRecognitionAvailable(context)) out += Issue(DragonCode.SPEECH_UNAVAILABLE) }

        // Доступность
        if (!DragonAccessibilityService.isBound()) out += Issue(DragonCode.SYS_ACCESSIBILITY_OFF)

        // Читаемые логи: с Android 13 разрешение проверяется, только если
        // DragonHotkey уже завёл свой файл hotkey-log.txt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || File(context.getExternalFilesDir(null), "hotkey-log.txt").exists()) {
            // Below Android 13 this permission is always checked. From Android 13 on, it is
            // checked only when hotkey-log.txt exists in the app's external files directory.
            if (!hasPermission(Manifest.permission.READ_LOGS)) out += Issue(DragonCode.SYS_LOG_DENIED)
        }

        // Главный экран
        safely { if (!isDefaultHome()) out += Issue(DragonCode.SYS_NOT_HOME) }

        // Сеть
        safely { if (!isOnline()) out += Issue(DragonCode.NET_OFFLINE) }

        // Диски
        safely {
            val gb = freeStorageGb()
            // A null size means it could not be read, so no issue is added. The comparison is
            // strict: 1.2 GB adds an issue, while exactly 1.5 does not. The formatted amount
            // becomes part of the fingerprint, so a new value shows up as unseen again.
            if (gb != null && gb < LOW_STORAGE_GB) {
                out += Issue(DragonCode.DEV_LOW_STORAGE, "осталось %.1f ГБ".format(gb))
            }
        }

        return out
    }

    /** Выполняет одну проверку; её сбой не прерывает сканирование. */
    private inline fun safely(block: () -> Unit) {
        try {
            // Each check throws before it adds to the list, so a swallowed exception leaves no
            // partial result behind.
            block()
        } catch (e: Exception) {
        }
    }

    /** Проблемы, которые пользователь ещё не видел. */
    fun unseen(issues: List<Issue> = scan()): List<Issue> {
        val seen = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty()
        return issues.filter { it.fingerprint !in seen }
    }

    fun markSeen(issues: List<Issue>) {
        // The stored set is replaced, not merged. Any fingerprint not in issues is forgotten and
        // will count as unseen the next time.
        prefs.edit { putStringSet(KEY_SEEN, issues.map { it.fingerprint }.toSet()) }
    }

    /** Уровень серьёзнейшей из непросмотренных проблем (для значка). */
    fun badgeLevel(): DragonCode.Level? = unseen().maxByOrNull { it.code.level.ordinal }?.code?.level

    private fun hasPermission(permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun isDefaultHome(): Boolean {
        val resolve = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // A null resolve, or a resolved activity from another package, yields false.
        return resolve?.activityInfo?.packageName == context.packageName
    }

    @Suppress("DEPRECATION")
    private fun isOnline(): Boolean {
        return try {
            // A missing service or any exception counts as online, so NET_OFFLINE is not reported.
            // A missing active network or missing capabilities count as offline.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true
        }
    }

    private fun freeStorageGb(): Double? = try {
        val stat = StatFs(Environment.getDataDirectory().path)
        // Dividing by 1024 three times converts bytes to GiB; for example, 1610612736 bytes gives
        // 1.5.
        stat.availableBytes / 1024.0 / 1024.0 / 1024.0
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val PREFS = "dragon_health"
        const val KEY_SEEN = "seen"
        const val LOW_STORAGE_GB = 1.5
    }
}
