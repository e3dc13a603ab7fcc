package ru.welleza.launcher.launcher

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.update.UpdateReceiver

/**
 * Установка частей, встроенных в прошивку (assets/chasti/), через собственную
 * сессию PackageInstaller.
 */
object VstroennyeChasti {

    private const val PAPKA = "chasti"

    /** package → файл в assets/chasti/. */
    private val fayly = mapOf(
        "ru.welleza.player" to "player.apk",
        "ru.welleza.browser" to "browser.apk",
        "ru.welleza.files" to "files.apk"
    )

    /** Встроен ли [packageName] в прошивку. */
    fun estVnutri(context: Context, packageName: String): Boolean {
        val imya = fayly[packageName] ?: return false
        return try {
            // The asset folder is listed on each call. A null listing or an I/O error means the
            // part is not built in.
            context.assets.list(PAPKA)?.contains(imya) == true
        } catch (e: Exception) {
            false
        }
    }

    /** Поставить часть из assets через сессию PackageInstaller. true — отправлено.
     *  Статус установки придёт в UpdateReceiver.
     *  Причина отказа — в логе chast_iz_proshivki. */
    fun postavit(context: Context, packageName: String, log: DragonLog): Boolean {
        val imya = fayly[packageName] ?: return false
        // Each part has a fixed cache file name, so a repeated install overwrites the previous
        // copy.
        val temp = File(context.cacheDir, imya)
        var sessiaId: Int? = null
        return try {
            // 1) вынимаем apk из assets во временный файл.
            context.assets.open("$PAPKA/$imya").use { vhod ->
                FileOutputStream(temp).use { vyhod -> vhod.copyTo(vyhod) }
            }
            val ustanovshchik = context.packageManager.packageInstaller
            val nastroiki = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply { setAppPackageName(packageName) }
            sessiaId = ustanovshchik.createSession(nastroiki)
            ustanovshchik.openSession(sessiaId).use { sessia ->
                // 2) кладём apk в session.
                FileInputStream(temp).use { vhod ->
                    sessia.openWrite("chast.apk", 0, temp.length()).use { out ->
                        vhod.copyTo(out)
                        // Flushes the written APK to storage before the stream closes and the
                        // session is committed.
                        sessia.fsync(out)
                    }
                }
                // 3) commit: статус придёт в UpdateReceiver.
                val intent = Intent(context, UpdateReceiver::class.java)
                    .setAction(UpdateReceiver.ACTION)
                    .putExtra(UpdateReceiver.EXTRA_PACKAGE, packageName)
                // From API 31 the mutability flag is mandatory. The installer needs a mutable
                // intent to add its status extras.
                val flagi = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_UPDATE_CURRENT therefore cannot swap another session's
                // package extra.
                val pending = PendingIntent.getBroadcast(context, sessiaId, intent, flagi)
                // commit is asynchronous. Returning true means the install was handed off, not
                // that it finished.
                sessia.commit(pending.intentSender)
            }
            // Временный файл больше не нужен.
            temp.delete()
            log.event("chast_iz_proshivki", true, "$packageName session=$sessiaId")
            true
        } catch (e: Exception) {
            log.event("chast_iz_proshivki", false, "$packageName ${e.javaClass.simpleName}")
            // A missing asset, a copy error or a session error all return false. A session that
            // was created is abandoned and the cached copy deleted, so neither keeps storage.
            sessiaId?.let { try { context.packageManager.packageInstaller.abandonSession(it) } catch (_: Exception) {} }
            temp.delete()
            false
        }
    }
}
