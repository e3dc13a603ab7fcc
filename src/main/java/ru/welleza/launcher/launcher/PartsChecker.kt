/*
 * Fetches one JSON document describing updates for every part and turns it into a Result. fetch
 * sends the GET request, rejects any status other than 200, reads the body and hands it to parse.
 * Every outcome, including exceptions, is logged as a parts_check event and returned as Ok or
 * Failed, never thrown. parse maps each accepted array entry to PartNews, whose toUpdateInfo lets
 * the rest of the update code handle a part like an ordinary update. installedCode reads the
 * locally installed version code of a part.
 */
package ru.welleza.launcher.launcher

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.update.UpdateInfo

/**
 * Проверка обновлений всех частей одним запросом (parts.php?line=full).
 * В результат попадают только известные части с кодом версии больше нуля и непустой ссылкой.
 */
object PartsChecker {

    sealed class Result {
        data class Ok(val parts: List<PartNews>) : Result()
        /**
         * The reason is a short code: http_<status>, no_parts_field, bad_json or an exception's
         * simple class name.
         */
        data class Failed(val reason: String) : Result()
    }

    data class PartNews(
        val partner: Partner,
        val release: String,
        val versionCode: Int,
        val url: String,
        val size: Long,
        val sha256: String
    ) {
        /**
         * Новость о части в виде UpdateInfo для дальнейшей обработки как обычного обновления.
         */
        fun toUpdateInfo(device: String) = UpdateInfo(
            device = device,
            versionName = release,
            versionCode = versionCode,
            url = url,
            size = size,
            sha256 = sha256,
            minSdk = 21,
            notes = "",
            published = "",
            packageName = partner.packageName,
            release = release,
            codeExact = true
        )
    }

    private const val URL_BASE = "https://updates.example/tv/parts.php"

    private fun url() = "$URL_BASE?line=full"

    fun fetch(context: Context, log: DragonLog = DragonLog(context)): Result {
        return try {
            val conn = URL(url()).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("User-Agent", "ExampleTV/303 (${DeviceFace.current(context)})")
            // Reading responseCode performs the request; a 404 answer returns Failed("http_404")
            // without reading the body.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                log.event("parts_check", false, "http_${conn.responseCode}")
                return Result.Failed("http_${conn.responseCode}")
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The parse result is returned unchanged; also only logs it, with the number of
            // accepted parts on success.
            parse(body).also {
                when (it) {
                    is Result.Ok -> log.event("parts_check", true, "parts=${it.parts.size}")
                    is Result.Failed -> log.event("parts_check", false, it.reason)
                }
            }
        } catch (e: Exception) {
            // Timeouts, network errors and a failed cast all end here and are reported by simple
            // class name, such as SocketTimeoutException.
            log.event("parts_check", false, e.javaClass.simpleName)
            Result.Failed(e.javaClass.simpleName)
        }
    }

    fun parse(body: String): Result {
        return try {
            val root = JSONObject(body)
            // Valid JSON without a parts array gives no_parts_field, while text that is not a JSON
            // object falls to the catch as bad_json.
            val arr = root.optJSONArray("parts") ?: return Result.Failed("no_parts_field")
            val list = ArrayList<PartNews>()
            for (i in 0 until arr.length()) {
                // Array items that are not objects are skipped silently.
                val o = arr.optJSONObject(i) ?: continue
                val pkg = o.optString("package")
                // Matching is by exact package name, so an entry for an unknown package is
                // dropped.
                val partner = Partner.entries.find { it.packageName == pkg } ?: continue
                val code = o.optInt("version_code", 0)
                val url = o.optString("url")
                // optInt defaults to 0 and optString to empty, so a missing version_code or url
                // fails here too; version_code -1 or url " " is dropped.
                if (code <= 0 || url.isBlank()) continue
                list.add(PartNews(
                    partner = partner,
                    release = o.optString("release"),
                    versionCode = code,
                    url = url,
                    size = o.optLong("size", 0),
                    sha256 = o.optString("sha256")
                ))
            }
            // If no entry passes the filters the result is still Ok, with an empty list.
            Result.Ok(list)
        } catch (e: Exception) {
            Result.Failed("bad_json")
        }
    }

    /** Установленный versionCode части, 0 если не стоит. */
    fun installedCode(context: Context, partner: Partner): Int =
        try {
            // Uses the deprecated int field versionCode rather than longVersionCode.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(partner.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
}
