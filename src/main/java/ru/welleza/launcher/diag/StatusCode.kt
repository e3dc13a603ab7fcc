/*
 * Builds a short status code from the release, build number, TV model letters and four read-only
 * checks. Each check returns a Mark with a letter, a subject, a meaning and optional advice. of()
 * runs the checks in a fixed order (service, autostart, install, files), so each position in the
 * letter string always stands for the same check. Status joins the parts into the full code, and
 * latinCode leaves the letters out. Most checks catch exceptions and fall back to a negative or
 * neutral mark instead of failing.
 */
package ru.welleza.launcher.diag

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.provider.Settings

import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.assist.DragonAccessibilityService
import ru.welleza.launcher.assist.ServiceReviver
import ru.welleza.launcher.launcher.Partner

/**
 * «Код здоровья» — одна строка, которую можно продиктовать специалисту,
 * когда на телевизоре проблемы.
 *
 * Формат: `3.0-303-SBER-ДДНП`
 *   — `3.0`         это релиз
 *   — `303`         это номер сборки
 *   — `SBER`        буквы модели телевизора: SBER, SBERMAX, CADENA, TCL или OTHER
 *   — дальше одна буква на каждую проверку (служба, автозапуск, установка, файлы):
 *       «Д» — в порядке;
 *       «Н» — не в порядке, к отметке приложен совет;
 *       «О» — служба выключена;
 *       «Х» — автозапуск ещё не из чего проверить;
 *       «П» — полный доступ к файлам;
 *       «М» — доступ только к медиа.
 *
 * Каждая проверка только спрашивает состояние и ничего не меняет.
 */
object StatusCode {

    /**
     * Only the letter goes into the code; the other fields are text about the check. Advice
     * defaults to empty, and passing marks never set it.
     */
    data class Mark(val letter: Char, val about: String, val meaning: String, val advice: String = "")
    /**
     * Letters are joined with no separator, so release 3.0, build 303, device TCL and marks О, Х,
     * Н, М give "3.0-303-TCL-ОХНМ".
     */
    data class Status(val release: String, val build: Int, val device: String, val marks: List<Mark>) {
        /** Полный код: релиз, сборка, модель и буквы проверок. */
        val code: String get() = "$release-$build-$device-${marks.joinToString("") { it.letter.toString() }}"

        /** Код без букв проверок — только латиница и цифры. */
        val latinCode: String get() = "$release-$build-$device"
    }

    /**
     * Release and build are fixed literals here; the list order of marks sets the order of letters
     * in the code.
     */
    fun of(context: Context): Status = Status(
        release = "3.0",
        build = 303,
        device = deviceLetters(context),
        marks = listOf(serviceMark(context), autostartMark(context), installMark(context), filesMark(context))
    )

    /** Буквы для модели телевизора. */
    private fun deviceLetters(context: Context): String {
        // Only the listed strings are recognised, and the three sber values collapse to SBER. Any
        // other value returned by DeviceFace.current becomes OTHER.
        return when (DeviceFace.current(context)) {
            "sbermax" -> "SBERMAX"
            "tcl" -> "TCL"
            "cadena" -> "CADENA"
            "sber1", "sber2", "sberunknown" -> "SBER"
            else -> "OTHER"
        }
    }

    private fun serviceMark(context: Context): Mark {
        // Binding is checked first, so a bound service gives Д whatever the enabled setting says.
        if (DragonAccessibilityService.isBound()) {
            return Mark('Д', "служба WelleZa TV", "привязана, кнопки пульта и «назад» работают")
        }
        // The service is enabled but not bound. Which advice is shown depends on whether
        // ServiceReviver.allowed reports permission.
        if (ServiceReviver.enabled(context)) {
            return Mark(
                'Н', "служба WelleZa TV", "числится включённой, но система её не подняла",
                if (ServiceReviver.allowed(context)) "оболочка перепривязывает её сама; если не прошло — перезапустите телевизор"
                else "нужен мастер с ноутбуком: без прав писать защищённые настройки сама не вернётся"
            )
        }
        // Reached only when the service is neither bound nor enabled.
        return Mark(
            'О', "служба WelleZa TV", "выключена",
            "Сервис → подсказка, или Настройки → Специальные возможности → WelleZa TV"
        )
    }

    private fun autostartMark(context: Context): Mark {
        // If reading preferences throws, prefs is null and both timestamps read as 0, so the
        // manufacturer check decides the mark.
        val prefs = try {
            context.getSharedPreferences("dragon_autostart", Context.MODE_PRIVATE)
        } catch (_: Exception) { null }
        val lastAutostart = prefs?.getLong("last_autostart", 0L) ?: 0L
        val lastBootReceived = prefs?.getLong("last_boot_received", 0L) ?: 0L
        // A recorded autostart wins over a recorded boot. With neither recorded, a manufacturer
        // containing "tcl" in any case (for example "TCL") gives Н, and every other manufacturer
        // gives Х.
        return when {
            lastAutostart > 0L -> Mark('Д', "запуск после включения телевизора", "поднималась сама")
            lastBootReceived > 0L -> Mark(
                'Н', "запуск после включения телевизора", "телевизор присылает загрузку, но оболочка не поднялась",
                "назовите этот код специалисту: нужен разбор журнала"
            )
            (Build.MANUFACTURER ?: "").lowercase().contains("tcl") -> Mark(
                'Н', "запуск после включения телевизора", "ещё ни разу не поднималась сама",
                "TCL закрывает автозапуск сторонним приложениям, включает мастер с ноутбуком"
            )
            else -> Mark('Х', "запуск после включения телевизора", "телевизор ещё не включали заново")
        }
    }

    private fun installMark(context: Context): Mark {
        val granted = try {
            when {
                // On API 26 and later this asks the PackageManager. Earlier versions read the
                // unknown-sources setting, where only 1 counts as allowed. Any exception counts as
                // not granted.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> context.packageManager.canRequestPackageInstalls()
                Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1 -> true
                else -> false
            }
        } catch (_: Exception) { false }
        return if (granted) {
            Mark('Д', "право ставить обновления", "выдано")
        } else {
            Mark('Н', "право ставить обновления", "не выдано", "оболочка сама проведёт по экрану при первом обновлении")
        }
    }

    private fun filesMark(context: Context): Mark {
        // Only partners that are installed are checked; if neither is installed, the mark is Н
        // with install advice.
        val files = listOf(Partner.FILES, Partner.PLAYER).filter { it.installed(context) }
        if (files.isEmpty()) {
            return Mark(
                'Н', "доступ к файлам (DSФайлы, DSВидео)", "частей нет на приставке",
                "если файлы нужны — поставьте DSФайлы, Сервис → «Наши приложения»"
            )
        }
        // Full access on any one part beats media access. For example, FILES with media only and
        // PLAYER with full access gives П.
        if (files.any { fullFileAccess(context, it.packageName) }) {
            return Mark('П', "доступ к файлам (DSФайлы, DSВидео)", "полный")
        }
        if (files.any { mediaAccess(context, it.packageName) }) {
            return Mark(
                'М', "доступ к файлам (DSФайлы, DSВидео)", "видны только видео, музыка и картинки",
                "полный доступ на телевизоре выдаёт мастер; на приставке Сбера — кнопка в самом приложении"
            )
        }
        // Parts are installed but have neither full nor media access.
        return Mark(
            'Н', "доступ к файлам (DSФайлы, DSВидео)", "части не видят файлы вовсе",
            "откройте DSФайлы и выдайте доступ по его подсказке"
        )
    }

    /** Android 11+: «управление всеми файлами»; раньше считается выданным. */
    private fun fullFileAccess(context: Context, pkg: String): Boolean {
        // Below Android 11 this returns true, so any installed part yields П on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
        return try {
            val opsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // getApplicationInfo throws when the package is missing; the catch turns that into
            // false.
            val appUid = context.packageManager.getApplicationInfo(pkg, 0).uid
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                opsManager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, appUid, pkg)
            } else {
                opsManager.checkOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, appUid, pkg)
            }
            // Only MODE_ALLOWED counts; default, ignored or errored modes are treated as not
            // granted.
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) { false }
    }

    /** Ориентировочно: хоть какой-то доступ к медиа видят. */
    private fun mediaAccess(context: Context, pkg: String): Boolean {
        return try {
            val pm = context.packageManager
            // On Android 13 and later, either the video or the images permission is enough; older
            // versions check READ_EXTERNAL_STORAGE only.
            val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                listOf("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES")
            } else {
                listOf("android.permission.READ_EXTERNAL_STORAGE")
            }
            perms.any { pm.checkPermission(it, pkg) == android.content.pm.PackageManager.PERMISSION_GRANTED }
        } catch (_: Exception) { false }
    }
}
