/*
 * Writes a plain-text diagnostic report to the first destination that accepts it: readable volumes
 * under /storage first, then the app's own folders on secondary storage, then the internal log
 * folder. save builds the report and picks one file name up front, so every destination is tried
 * with that same name. tryWrite counts a write as successful only if the file ends up non-empty.
 * The report combines the status code and its explained marks, device and build details, and the
 * text of recent log day files trimmed to a shared character budget. Result tells the caller which
 * kind of destination took the file.
 */
package ru.welleza.launcher.diag

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.log.DragonLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LogExport {

    private const val MAX_DAYS = 3
    /**
     * One character budget shared by all appended log files together, not a per-file limit.
     */
    private const val MAX_CHARS = 1_000_000L

    enum class Where { USB_ROOT, USB_APP_FOLDER, INTERNAL }

    data class Result(val file: File, val where: Where)

    /**
     * Throws only when the internal folder also refuses the write; failures on USB destinations
     * fall through silently to the next candidate.
     */
    fun save(context: Context): Result {
        val report = buildReport(context)
        val name = freeName(context)

        for (root in usbRoots(context)) {
            val written = tryWrite(File(root, name), report)
            if (written != null) return Result(written, Where.USB_ROOT)
        }

        for (folder in usbAppFolders(context)) {
            val written = tryWrite(File(folder, name), report)
            if (written != null) return Result(written, Where.USB_APP_FOLDER)
        }

        val internal = DragonLog.folder(context)
        internal.mkdirs()
        val written = tryWrite(File(internal, name), report)
            ?: error("не удалось записать ${File(internal, name)}")
        return Result(written, Where.INTERNAL)
    }

    /**
     * If a same-day file already exists in any candidate location, the name gains the current hour
     * and minute, as dragon-log-<date>-HHmm.txt.
     */
    private fun freeName(context: Context): String {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val plain = "dragon-log-$date.txt"
        val taken = (usbRoots(context) + usbAppFolders(context) + DragonLog.folder(context))
            .any { File(it, plain).exists() }
        if (!taken) return plain
        val time = SimpleDateFormat("HHmm", Locale.US).format(Date())
        return "dragon-log-$date-$time.txt"
    }

    private fun tryWrite(file: File, text: String): File? {
        return try {
            file.writeText(text)
            // A zero-length file after writing is treated as a failure, so the caller moves on to
            // the next destination.
            if (file.length() > 0) file else null
        } catch (_: Exception) {
            null
        }
    }

    private fun usbRoots(context: Context): List<File> {
        return try {
            // Entries named emulated and self are excluded; a directory is kept only if listing
            // its contents returns non-null, which drops volumes the app cannot read.
            File("/storage").listFiles()
                ?.filter { it.name != "emulated" && it.name != "self" && it.isDirectory }
                ?.filter { root -> try { root.listFiles() != null } catch (_: Exception) { false } }
                ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun usbAppFolders(context: Context): List<File> = try {
        context.getExternalFilesDirs(null).toList()
            .drop(1)
            .filterNotNull()
            .filter { it.mkdirs() || it.isDirectory }
    } catch (_: Exception) {
        emptyList()
    }

    private fun buildReport(context: Context): String {
        val report = StatusCode.of(context)
        return buildString {
            appendLine("WelleZa TV — журнал для специалиста")
            appendLine("Снят: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            appendLine()
            appendLine("Код состояния: ${report.code}")
            for (mark in report.marks) {
                appendLine("  ${mark.letter} — ${mark.about}: ${mark.meaning}")
                if (mark.advice.isNotEmpty()) {
                    appendLine("      что делать: ${mark.advice}")
                }
            }
            appendLine()
            appendLine("Выпуск: 3.0")
            appendLine("Сборка: 3.0 (303), линия без голоса")
            appendLine("Лицо устройства: ${DeviceFace.current(context)}")
            appendLine("Модель: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Прошивка: ${Build.DISPLAY}")
            appendLine("Домашний экран наш: " +
                if (isOurHome(context)) "да" else "нет")
            appendLine("Время работы системы: ${SystemClock.elapsedRealtime() / 1000} с")
            appendLine()
            appendLine("Ниже — журнал оболочки, свежие дни. Звук не записывается никогда.")

            // Example: with 1,000,000 available, a 600,000-character first file is appended whole
            // and leaves 400,000 for the files after it.
            var budget = MAX_CHARS
            // Only the first MAX_DAYS entries, in the order DragonLog.days returns them, are
            // included.
            val days = DragonLog.days(context).take(MAX_DAYS)
            for (file in days) {
                appendLine()
                appendLine("--- ${file.name} ---")
                val text = try {
                    file.readText()
                } catch (e: Exception) {
                    "(не прочитался: ${e.javaClass.simpleName})"
                }
                // With 400,000 left and a 500,000-character file, the note line is written and
                // only the last 400,000 characters follow; any non-empty later file then gets just
                // its header and the note, because takeLast(0) is empty.
                if (text.length <= budget) {
                    append(text)
                    budget -= text.length
                } else {
                    appendLine("(показан конец файла, он длиннее отведённого места)")
                    append(text.takeLast(budget.toInt()))
                    budget = 0
                }
            }
            // Asks DragonLog.days again; when it is empty the loop above added nothing, so this
            // note is the only log section.
            if (DragonLog.days(context).isEmpty()) {
                appendLine()
                appendLine("(журнал пуст — оболочка ещё ничего не записала)")
            }
        }
    }

    /**
     * Asks the package manager which activity would handle a default HOME intent; a null
     * resolution or any exception counts as no.
     */
    private fun isOurHome(context: Context): Boolean {
        return try {
            val spec = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolved = context.packageManager.resolveActivity(spec,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
            resolved?.activityInfo?.packageName == context.packageName
        } catch (_: Exception) {
            false
        }
    }
}
