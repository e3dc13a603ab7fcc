/*
 * Downloads an update APK described by UpdateInfo into an updates folder under the app's external
 * files directory, checks it, and hands it to a PackageInstaller session. download streams the
 * body into a ".part" file, renames it over the target and then runs verify; a target that already
 * passes verify is returned without any network access. verify checks an optional SHA-256, the
 * package name, the version code, and that the signer certificates equal the launcher's own.
 * install writes the file into a new session and commits it with a broadcast to UpdateReceiver,
 * where the result arrives later.
 */
package ru.welleza.launcher.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import ru.welleza.launcher.log.DragonLog

/**
 * Скачивает APK по манифесту в getExternalFilesDir и ставит через
 * PackageInstaller-сессию. Перед скачиванием прошлые файлы того же пакета
 * и недокачанные .part в папке обновлений удаляются.
 */
class UpdateInstaller(
    private val context: Context,
    private val log: DragonLog = DragonLog(context)
) {
    /**
     * Recomputed and re-created on every access, so the folder may be deleted between calls.
     */
    private val dir: File
        get() = File(context.getExternalFilesDir(null), DIR).apply { mkdirs() }

    /** @return готовый к установке файл или ошибка */
    fun download(info: UpdateInfo, onProgress: (Int) -> Unit = {}): Result<File> {
        val target = File(dir, info.fileName)
        // A file that already passes verify is reused, so a repeated call does not download it
        // again.
        if (target.isFile && verify(target, info).isSuccess) return Result.success(target)
        val temp = File(dir, info.fileName + ".part")
        return try {
            // Stale ".part" files and older APKs of the same package are removed; other parts' APKs
            // wait there to be installed. The target stays because it may be renamed over.
            dir.listFiles()?.filter { it.name != info.fileName && (it.name.endsWith(".part") ||
                context.packageManager.getPackageArchiveInfo(it.path, 0)?.packageName == info.packageName) }?.forEach { it.delete() }
            // Both timeouts are in milliseconds; the read timeout limits each blocking read, not
            // the whole download.
            val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) return Result.failure(IllegalStateException("http_$code"))
            // Content-Length is -1 when unknown, and then no progress is reported at all.
            val total = if (info.size > 0) info.size else conn.contentLengthLong
            conn.inputStream.use { input ->
                temp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            // With total 6_553_600 and read 3_276_800 this gives 50; lastPct makes
                            // onProgress fire only when the integer percent changes.
                            val pct = (read * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
            if (!temp.renameTo(target)) return Result.failure(IllegalStateException("rename_failed"))
            // A failing file is deleted so the next call downloads it again instead of returning
            // it at the early check.
            verify(target, info).onFailure { target.delete(); return Result.failure(it) }
            log.event("update_downloaded", true, "${info.fileName} ${target.length()}b")
            Result.success(target)
        } catch (e: Exception) {
            // Partial data is discarded; the error is returned as a failure rather than thrown.
            temp.delete()
            log.event("update_download_failed", false, e.javaClass.simpleName)
            Result.failure(e)
        }
    }

    /**
     * Проверяет хэш, пакет, версию; подпись пакета должна совпасть с подписью
     * установленного лаунчера (тот же ключ).
     */
    fun verify(file: File, info: UpdateInfo): Result<Unit> {
        // A blank hash skips this check; the expected value is compared as an exact string with
        // the lowercase hex from sha256.
        if (info.sha256.isNotBlank() && sha256(file) != info.sha256) {
            return Result.failure(SecurityException("sha256_mismatch"))
        }
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                   else PackageManager.GET_SIGNATURES
        val apkInfo = pm.getPackageArchiveInfo(file.absolutePath, flag)
            ?: return Result.failure(SecurityException("not_an_apk"))
        if (apkInfo.packageName != info.packageName)
            return Result.failure(SecurityException("wrong_package"))
        @Suppress("DEPRECATION")
        val versionCode = apkInfo.versionCode
        // With codeExact the APK must carry exactly the manifest's code; otherwise it must be
        // newer than the installed copy, and if that package is not installed, current is 0.
        // Example: installed 41, APK 41 fails with not_newer_41_vs_41.
        if (info.codeExact) {
            if (versionCode != info.versionCode) return Result.failure(SecurityException("code_mismatch"))
        } else {
            val current = try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(info.packageName, 0).versionCode
            } catch (e: Exception) { 0 }
            if (versionCode <= current)
                return Result.failure(SecurityException("not_newer_${versionCode}_vs_$current"))
        }
        // Parts are signed with the launcher's own key, so the launcher's signature is the reference
        // for them too; a part installed with another key then clashes at install time.
        val current = pm.getPackageInfo(context.packageName, flag)
        val installedSet = signatures(current)
        val apkSet = signatures(apkInfo)
        // Empty sets fail, so two unreadable signatures never count as a match.
        if (installedSet.isEmpty() || apkSet.isEmpty() || installedSet != apkSet)
            return Result.failure(SecurityException("signature_mismatch"))
        return Result.success(Unit)
    }

    /** SHA-256 сертификатов подписи в hex; при любой ошибке — пустое множество. */
    @Suppress("DEPRECATION")
    private fun signatures(pi: PackageInfo): Set<String> = try {
        // On P and later only the current signers are taken, not the earlier certificates of a
        // rotated key.
        val sigs: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.signingInfo?.apkContentsSigners?.toList().orEmpty()
                                    else pi.signatures?.toList().orEmpty()
        // Each certificate becomes a hex digest, and the set comparison ignores order.
        sigs.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    } catch (e: Exception) {
        emptySet()
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte, 64 characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun install(file: File, info: UpdateInfo) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(info.packageName)
            // From S on, the session asks to skip confirmation; if the system still needs it,
            // UpdateReceiver gets STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session id also serves as the PendingIntent request code, so each session's
        // broadcast stays distinct.
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                file.inputStream().use { input ->
                    session.openWrite("dragon.apk", 0, file.length()).use { out ->
                        input.copyTo(out)
                        // The written bytes are synced to storage before the stream closes and the
                        // session is committed.
                        session.fsync(out)
                    }
                }
            } catch (e: Exception) {
                // A half-written session is abandoned, so its staged data does not stay behind.
                session.abandon()
                throw e
            }
            val intent = Intent(context, UpdateReceiver::class.java)
                .setAction(UpdateReceiver.ACTION)
                .putExtra(UpdateReceiver.EXTRA_VERSION, info.versionName)
                .putExtra(UpdateReceiver.EXTRA_PACKAGE, info.packageName)
            // FLAG_MUTABLE lets the installer add its status extras; FLAG_UPDATE_CURRENT replaces
            // extras of a matching earlier intent.
            val pi = PendingIntent.getBroadcast(
                context, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            // Commit returns at once; the outcome comes later as a broadcast to UpdateReceiver.
            session.commit(pi.intentSender)
        }
        // Only reached when writing succeeded; a write error propagates to the caller and is not
        // logged here.
        log.event("update_install_started", true, "${info.versionName} (${info.versionCode}) session=$sessionId")
    }

    companion object {
        /**
         * Subfolder name under the external files directory; download clears older files in it.
         */
        const val DIR = "updates"
    }
}
