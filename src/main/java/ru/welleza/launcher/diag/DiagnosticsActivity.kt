/*
 * Builds a one-time device and setup report and shows it, with buttons to open the health screen
 * or to go back home and start voice listening. onCreate applies the theme, inflates the layout
 * and fills the text view once from buildReport. The report is not refreshed while the screen
 * stays open. buildReport reads RAM, storage, microphone permission, speech availability, the
 * accessibility service binding, default-home status and external volumes, then formats them into
 * one text block with a verdict.
 */
package ru.welleza.launcher.diag

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.speech.SpeechRecognizer
import android.widget.Button
import android.widget.TextView
import java.io.File
import ru.welleza.launcher.BuildConfig
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DragonAccessibilityService
import ru.welleza.launcher.theme.DragonTheme

/** Экран диагностики. */
class DiagnosticsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Тема — до super.onCreate.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)
        findViewById<TextView>(R.id.diagText).text = buildReport()
        findViewById<Button>(R.id.healthButton).setOnClickListener {
            startActivity(Intent(this, HealthActivity::class.java))
        }
        findViewById<Button>(R.id.voiceTestButton).setOnClickListener {
            // Вернуться на главный экран и сразу начать слушать.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra(MainActivity.EXTRA_START_LISTENING, true),
            )
            // Finishing removes this screen from the back stack, so pressing back on the main
            // screen does not return here.
            finish()
        }
    }

    /** Живой отчёт: читает состояние в момент открытия экрана. */
    private fun buildReport(): String {
        val am = getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
        val mi = android.app.ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Bytes are divided by 1024 three times, so 2147483648 bytes becomes 2.0.
        val ramTotalGb = mi.totalMem / 1024.0 / 1024.0 / 1024.0
        val ramFreeGb = mi.availMem / 1024.0 / 1024.0 / 1024.0

        val stat = StatFs(Environment.getDataDirectory().path)
        val storageTotalGb = stat.totalBytes / 1024.0 / 1024.0 / 1024.0
        val storageFreeGb = stat.availableBytes / 1024.0 / 1024.0 / 1024.0

        val micGranted = checkCallingOrSelfPermission(
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        val speechAvailable = SpeechRecognizer.isRecognitionAvailable(this)

        val assistantEnabled = DragonAccessibilityService.isBound()

        val homePackage = packageManager
            .resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )?.activityInfo?.packageName
        // A null package from an unresolved home intent, or any other package, counts as not
        // default.
        val launcherIsDefault = homePackage == packageName

        // Voice checks come first, so a device without microphone permission and under 1 GB RAM
        // gets the voice verdict. With voice working, 0.9 GB total gives the low-memory verdict.
        val verdictName = when {
            !micGranted || !speechAvailable -> "WelleZa TV: голос недоступен"
            ramTotalGb < 1.0 -> "WelleZa TV: мало памяти"
            else -> "WelleZa TV: совместимо (предварительно)"
        }

        // Внешние носители: каталоги приложения на съёмных томах и проба
        // чтения каждого тома в /storage.
        val extLines = StringBuilder()
        try {
            // Первый каталог — основное хранилище, остальные — внешние тома.
            val externalDirs = getExternalFilesDirs(null).drop(1)
            for (dir in externalDirs) {
                if (dir != null) {
                    extLines.append("\n  приложению доступна: ").append(dir.path)
                }
            }
            File("/storage").listFiles()?.forEach { volume ->
                val name = volume.name
                // These names refer to internal emulated storage rather than removable media, so
                // they are skipped.
                if (name == "emulated" || name == "self") return@forEach
                val readable = try {
                    // A null listing (directory not readable) and a thrown exception are both
                    // reported as unreadable.
                    if (volume.listFiles() != null) "есть" else "НЕТ"
                } catch (e: Exception) {
                    "НЕТ"
                }
                extLines.append("\n  том ").append(name).append(": чтение ").append(readable)
            }
        } catch (e: Exception) {
            extLines.append("\n  не удалось посмотреть: ").append(e.javaClass.simpleName)
        }
        // The builder stays empty only when no removable app directory was found and /storage
        // produced no reportable volume.
        if (extLines.isEmpty()) extLines.append("\n  ничего не воткнуто")

        // The %.1f placeholders are filled in order by String.format below, and trimMargin strips
        // everything up to each margin bar.
        val report = """
            |Модель: ${Build.MANUFACTURER} ${Build.MODEL}
            |Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            |Прошивка: ${Build.DISPLAY}
            |
            |Память (RAM): всего %.1f ГБ, свободно %.1f ГБ
            |Накопитель: всего %.1f ГБ, свободно %.1f ГБ
            |
            |Микрофон разрешён: ${mark(micGranted)}
            |Распознавание речи: ${mark(speechAvailable)}
            |Служба «назад/домой»: ${mark(assistantEnabled)}
            |WelleZa TV — домашний экран: ${mark(launcherIsDefault)}
            |
            |Флешки и внешние диски:$extLines
            |
            |Вердикт: $verdictName
            |
            |WelleZa TV ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}), выпуск ${BuildConfig.RELEASE}
        """.trimMargin()
        // Formatting uses the default locale, so 1.96 GB may appear as "2,0" under a Russian
        // locale.
        return String.format(report, ramTotalGb, ramFreeGb, storageTotalGb, storageFreeGb)
    }

    private fun mark(ok: Boolean) = if (ok) "да" else "НЕТ"
}
