/*
 * Collects the launcher's state, device details, partner app versions and recent log events into
 * one JSON report, and posts it to a support endpoint. build assembles the report; send serialises
 * it, makes a blocking POST, logs the outcome and maps the reply to a Result. Both event helpers
 * read the newest journal separately, and each tolerates a missing or unreadable log.
 */
package ru.welleza.launcher.support

import android.content.Context
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.diag.StatusCode
import ru.welleza.launcher.launcher.Partner
import ru.welleza.launcher.log.DragonLog

/**
 * Отчёт для поддержки: состояние (sostoyanie), версии партнёрских приложений, последние
 * события журнала (events, с кодами) и их счётчик (events_schet), плюс поле `line:"full"`.
 */
object SupportReport {

    /**
     * Файл-метка тестовой установки во внешнем каталоге приложения. Если он на месте,
     * в отчёт добавляется `proverka=true`.
     */
    const val TEST_MARK_FILE = "proverka.txt"

    /**
     * Sent carries the number the server returned; Failed carries a short reason such as
     * no_endpoint, no_ticket, http_<code> or an exception class name.
     */
    sealed class Result {
        data class Sent(val ticket: String) : Result()
        /** Сервер просит подождать `waitSeconds` секунд перед повтором. */
        data class TooOften(val waitSeconds: Int) : Result()
        data class Failed(val reason: String) : Result()
    }

    /**
     * A new object is built on every call, so each report shows the state at that moment.
     */
    fun build(context: Context): JSONObject {
        val status = StatusCode.of(context)
        val j = JSONObject()
        j.put("vid", "svedeniya")
        // proverka appears only when the mark file exists; otherwise it is omitted rather than set
        // to false.
        if (isOurTest(context)) {
            j.put("proverka", true)   // тестовая установка
        }
        j.put("sostoyanie", status.code)
        j.put("vypusk", status.release)
        j.put("sborka", status.build)
        j.put("device_key", DeviceFace.current(context))
        j.put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        j.put("android", Build.VERSION.RELEASE)
        j.put("firmware", Build.DISPLAY)
        j.put("line", "full")

        val parts = JSONObject()
        // Every Partner entry gets a key, so an app that is missing or unreadable still appears,
        // with placeholder text in place of a version.
        for (p in Partner.entries) {
            parts.put(p.packageName, versionOf(context, p.packageName) ?: "нет")
        }
        j.put("parts", parts)

        j.put("events", lastEvents(context))
        j.put("events_schet", eventCounts(context))
        return j
    }

    /**
     * Последние события из первого журнала в списке [DragonLog.days]: сначала неудачные
     * (не больше [FAILED_MAX]), затем удачные (не больше [RECENT_MAX]), чтобы удачные
     * не вытесняли ошибки. Код события добавляется, только если он не пустой.
     */
    private fun lastEvents(context: Context): JSONArray {
        val all = mutableListOf<JSONObject>()
        try {
            // Only the first journal from DragonLog.days is read; an empty list gives an empty
            // result.
            val newest = DragonLog.days(context).firstOrNull()
            val lines = newest?.readLines() ?: emptyList()
            for (line in lines) {
                // A malformed line is skipped, so one corrupt entry does not lose the rest.
                val o = try {
                    JSONObject(line)
                } catch (e: Exception) {
                    continue
                }
                if (o.optString("type") == "event") {
                    // code is dropped when blank or the literal text null, which is how a JSON
                    // null reads back through optString.
                    val code = o.optString("code", "")
                    all.add(
                        JSONObject()
                            .put("time", o.optString("time"))
                            .put("name", o.optString("name"))
                            .put("ok", o.optBoolean("ok"))
                            .apply { if (code.isNotBlank() && code != "null") put("code", code) },
                    )
                }
            }
        } catch (_: Exception) { /* журнал не прочитан — шлём, что собрали */ }

        // Failures come first, then successes, newest of each kind in log order. For example, 20
        // failures and 10 successes yield the last 15 failures, then the last 5 successes.
        val keep = JSONArray()
        all.filter { !it.optBoolean("ok") }.takeLast(FAILED_MAX).forEach { keep.put(it) }
        all.filter { it.optBoolean("ok") }.takeLast(RECENT_MAX).forEach { keep.put(it) }
        return keep
    }

    /** Счётчик событий из журнала — сколько всего и сколько с ошибкой. */
    private fun eventCounts(context: Context): JSONObject {
        // Counts cover every event in the journal, not just those kept by lastEvents, so vsego can
        // exceed the size of events.
        var vsego = 0
        var sOshibkoy = 0
        try {
            val newest = DragonLog.days(context).firstOrNull()
            val lines = newest?.readLines() ?: emptyList()
            for (line in lines) {
                val o = try {
                    JSONObject(line)
                } catch (e: Exception) {
                    continue
                }
                if (o.optString("type") == "event") {
                    vsego++
                    if (!o.optBoolean("ok")) sOshibkoy++
                }
            }
        } catch (_: Exception) { /* журнал не прочитан — оставляем насчитанное */ }
        // An exception partway through keeps the counts reached so far.
        return JSONObject().put("vsego", vsego).put("s_oshibkoy", sOshibkoy)
    }

    /** Есть ли файл-метка тестовой установки во внешнем каталоге приложения. */
    private fun isOurTest(context: Context): Boolean = try {
        // Any exception while locating the directory or checking the file yields false.
        File(context.getExternalFilesDir(null), TEST_MARK_FILE).isFile
    } catch (_: Exception) {
        false
    }

    private fun versionOf(context: Context, pkg: String): String? = try {
        context.packageManager.getPackageInfo(pkg, 0).versionName
    } catch (_: Exception) {
        null
    }

    /**
     * Шлёт отчёт POST-запросом на `links.send`. Синхронно: вызывать не с главного потока.
     *
     * Ответ 429 — не ошибка, а просьба подождать: время ожидания берётся из поля `wait`
     * тела ответа (по умолчанию 60 секунд).
     */
    fun send(
        context: Context,
        links: SupportLink.Links,
        log: DragonLog = DragonLog(context),
    ): Result {
        val url = links.send
        // A blank address fails before the report is built, and nothing is logged.
        if (url.isBlank()) return Result.Failed("no_endpoint")
        return try {
            val body = build(context).toString()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                // A call can block for up to 10 seconds while connecting and 20 seconds per read,
                // which is why it must stay off the main thread.
                connectTimeout = 10_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "WelleZaTV/303 (${DeviceFace.current(context)})")
            }
            // The body is written and its stream closed before responseCode is read, since reading
            // the code completes the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            when (conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        .let(::JSONObject)
                    val nomer = json.optString("nomer", json.optString("ticket", ""))
                    log.event("support_send", true, if (nomer.isBlank()) "sent" else "nomer=$nomer")
                    if (nomer.isBlank()) Result.Failed("no_ticket") else Result.Sent(nomer)
                }
                429 -> {
                    val wait = try {
                        // A 429 body comes on errorStream. If it is absent, empty, not JSON or has
                        // no wait field, the pause falls back to 60 seconds.
                        val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                        JSONObject(err).optInt("wait", 60)
                    } catch (_: Exception) {
                        60
                    }
                    log.event("support_send", false, "slishkom_chasto wait=$wait")
                    Result.TooOften(wait)
                }
                else -> {
                    // Every other status, including other 2xx codes, is logged and returned as a
                    // failure with that code.
                    log.event("support_send", false, "http_${conn.responseCode}")
                    Result.Failed("http_${conn.responseCode}")
                }
            }
        } catch (e: Exception) {
            // Build, network and parsing errors all end here, so callers always get a Failed
            // result and never an exception.
            log.event("support_send", false, e.javaClass.simpleName)
            Result.Failed(e.javaClass.simpleName)
        }
    }

    /** Сколько последних удачных событий попадает в отчёт. */
    private const val RECENT_MAX = 5

    /** Сколько последних неудачных событий попадает в отчёт. */
    private const val FAILED_MAX = 15
}
