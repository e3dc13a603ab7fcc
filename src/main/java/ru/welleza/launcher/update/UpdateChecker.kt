package ru.welleza.launcher.update

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.welleza.launcher.BuildConfig
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.log.DragonLog

/**
 * Клиент version.php.
 *
 * Собирает запрос (device, have, code), разбирает ответ, решает
 * «пора ли» (раз в 30 дней плюс сдвиг-jitter на устройство до часа)
 * и помнит последнее найденное обновление, чтобы его можно было
 * получить без второго похода в сеть.
 */
class UpdateChecker(private val context: Context, private val log: DragonLog = DragonLog(context)) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        const val DEFAULT_URL = "https://updates.example/tv/version.php"

        /** Файл-переключатель на устройстве: URL из него (одна строка)
         *  перебивает DEFAULT_URL. */
        const val URL_OVERRIDE_FILE = "update-url.txt"
        private const val PREFS = "dragon_update"

        private const val KEY_LAST_CHECK = "last_check"
        private const val KEY_LAST_FAILED = "last_failed"
        private const val KEY_JITTER = "jitter"
        private const val KEY_AVAILABLE = "available"
        private const val INTERVAL_MS = 30L * 24 * 60 * 60 * 1000
        private const val RETRY_MS = 60L * 60 * 1000
        private const val JITTER_MS = 60L * 60 * 1000
    }

    fun baseUrl(): String = try {
        val f = File(context.getExternalFilesDir(null), URL_OVERRIDE_FILE)
        if (f.isFile) f.readText().trim().ifBlank { DEFAULT_URL } else DEFAULT_URL
    } catch (_: Exception) {
        DEFAULT_URL
    }

    fun device(): String = DeviceFace.current(context)

    fun installedCode(): Int = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (_: Exception) {
        0
    }

    /** Сходить на сервер. Любой сбой — UpdateCheck.Failed, не исключение. */
    fun check(): UpdateCheck {
        val device = device()
        val have = installedRelease().ifBlank { "0" }
        val code = installedCode()
        val sep = if (baseUrl().contains('?')) "&" else "?"
        val url = baseUrl() + sep +
            "device=" + device + "&have=" + have + "&code=" + code + "&build=full"
        val result = try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "WelleZaTV/$code ($device)")
            }
            val status = conn.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                UpdateCheck.Failed("http_$status")
            } else {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                parse(body, device)
            }
        } catch (e: Exception) {
            UpdateCheck.Failed(e.javaClass.simpleName)
        }
        remember(result)
        log.event(
            "update_check", result !is UpdateCheck.Failed,
            when (result) {
                is UpdateCheck.Available -> "available ${result.info.versionName} (${result.info.versionCode}) device=$device"
                is UpdateCheck.UpToDate -> "up_to_date installed=${installedCode()} site=${result.siteCode} device=$device"
                UpdateCheck.None -> "none device=$device"
                is UpdateCheck.Failed -> "${result.reason} url=$url"
            }
        )
        return result
    }

    /**
     * Разбор ответа сервера. Отказ: чужой device/package/build,
     * недобор полей, слишком старый Android. status:"none" — не
     * «ошибка», а UpdateCheck.None.
     */
    fun parse(body: String, device: String): UpdateCheck {
        val json = try {
            JSONObject(body)
        } catch (_: Exception) {
            return UpdateCheck.Failed("bad_json")
        }
        if (json.optString("status", "ok") == "none") return UpdateCheck.None

        // ответ для другого устройства не принимается
        val gotDevice = json.optString("device", device)
        if (gotDevice != device) return UpdateCheck.Failed("wrong_device_$gotDevice")

        // эта сборка — full; ответ без поля build отвергла бы только lite
        val gotBuild = json.optString("build", "")
        when {
            gotBuild.isBlank() ->
                if (BuildConfig.FLAVOR == "lite") return UpdateCheck.Failed("no_build_field_lite")
            gotBuild != BuildConfig.FLAVOR -> return UpdateCheck.Failed("wrong_build_$gotBuild")
        }

        val release = json.optString("release", "")
        // без version_code код считается из строки release: major*1000 + minor
        val versionCode = if (json.has("version_code")) {
            json.optInt("version_code", -1)
        } else {
            releaseToCode(release)
        }
        val url = json.optString("url", "")
        if (versionCode < 0 || url.isBlank()) return UpdateCheck.Failed("incomplete")

        val gotPackage = json.optString("package", context.packageName)
        if (gotPackage != context.packageName) return UpdateCheck.Failed("wrong_package_$gotPackage")

        val installed = if (json.has("version_code")) installedCode() else releaseToCode(installedRelease())
        if (versionCode <= installed) {
            // сайт отдал код не новее установленного; если старее — оставить след в логе
            if (versionCode < installed) {
                log.event("update_site_older", true, "site=$versionCode installed=$installed")
            }
            return UpdateCheck.UpToDate(versionCode)
        }

        val minSdk = json.optInt("min_sdk", 21)
        if (Build.VERSION.SDK_INT < minSdk) return UpdateCheck.Failed("needs_sdk_$minSdk")

        val info = UpdateInfo(
            device = gotDevice,
            versionName = json.optString("version_name", versionCode.toString()),
            versionCode = versionCode,
            url = url,
            size = json.optLong("size", -1L),
            sha256 = json.optString("sha256", "").lowercase(),
            minSdk = minSdk,
            published = json.optString("published", ""),
            notes = json.optString("notes", ""),
            packageName = gotPackage,
            release = release,
            codeExact = json.has("version_code")
        )
        return UpdateCheck.Available(info)
    }

    /**
     * Код версии из строки вида «1.8»: major*1000 + минорная часть
     * (0, если её нет). Нечисловые части отбрасываются; если чисел
     * нет вовсе — -1.
     */
    fun releaseToCode(release: String): Int {
        val parts = release.trim().split('.').mapNotNull { it.toIntOrNull() }
        if (parts.isEmpty()) return -1
        return parts[0] * 1000 + if (parts.lastIndex >= 1) parts[1] else 0
    }

    /** Кортеж версии сборки, шлётся в version.php как have. */
    fun installedRelease(): String = BuildConfig.RELEASE

    /**
     * Пора ли лезть в сеть. Интервал — 30 дней плюс jitter: постоянный
     * сдвиг устройства в пределах часа, выбранный один раз и сохранённый.
     * Неуспешная попытка повторяется через час.
     */
    fun due(now: Long = System.currentTimeMillis()): Boolean {
        val last = prefs.getLong(KEY_LAST_CHECK, 0L)
        var jitter = prefs.getLong(KEY_JITTER, -1L)
        if (jitter < 0) {
            jitter = (Math.random() * JITTER_MS).toLong()
            prefs.edit().putLong(KEY_JITTER, jitter).apply()
        }
        val interval = if (prefs.getBoolean(KEY_LAST_FAILED, false)) RETRY_MS else INTERVAL_MS + jitter
        return now - last >= interval
    }

    private fun remember(result: UpdateCheck) {
        val ed = prefs.edit()
            .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
            .putBoolean(KEY_LAST_FAILED, result is UpdateCheck.Failed)
        when (result) {
            is UpdateCheck.Available -> ed.putString(
                KEY_AVAILABLE,
                JSONObject().apply {
                    put("version_name", result.info.versionName)
                    // Stored as it came, so lastAvailable() parses back the same release and code rule.
                    if (result.info.codeExact) put("version_code", result.info.versionCode)
                    put("release", result.info.release)
                    put("url", result.info.url)
                    put("size", result.info.size)
                    put("sha256", result.info.sha256)
                    put("min_sdk", result.info.minSdk)
                    put("published", result.info.published)
                    put("notes", result.info.notes)
                    put("package", result.info.packageName)
                    put("device", result.info.device)
                }.toString()
            )
            // «обновлений нет» отменяет ранее найденное
            is UpdateCheck.None -> ed.remove(KEY_AVAILABLE)
            is UpdateCheck.UpToDate -> ed.remove(KEY_AVAILABLE)
            is UpdateCheck.Failed -> Unit // прошлое найденное сохраняем
        }
        ed.apply()
    }

    /** Последнее найденное обновление — из сохранённого check(), без сети. */
    fun lastAvailable(): UpdateInfo? {
        val raw = prefs.getString(KEY_AVAILABLE, null) ?: return null
        return (parse(raw, device()) as? UpdateCheck.Available)?.info
    }

    fun lastCheckAt(): Long = prefs.getLong(KEY_LAST_CHECK, 0L)
}
