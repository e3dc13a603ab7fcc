package ru.welleza.launcher.support

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.log.DragonLog

/**
 * Ссылки поддержки, которые лаунчер получает с сайта (support.php)
 * и хранит в SharedPreferences в виде [Links].
 *
 *  — chat — ссылка на чат поддержки;
 *  — chat_start — строка начала диалога; может содержать плейсхолдер
 *    <code>, вместо которого подставляется код устройства;
 *  — help — ссылка на страницу помощи; если пусто, используется [HELP_PAGE].
 *
 * Ответ со status "none" или с пустым chat не меняет сохранённые ссылки.
 */
object SupportLink {
    const val HELP_PAGE = "https://vendor.example/tv/help"

    private const val ENDPOINT = "https://vendor.example/tv/support.php"
    private const val PREFS = "dragon_support"
    private const val KEY_CHAT = "chat"
    private const val KEY_CHAT_START = "chat_start"
    private const val KEY_HELP = "help"
    private const val KEY_PRIVACY = "privacy"
    private const val KEY_SEND = "otpravka"
    private const val KEY_AT = "fetched_at"

    /** Ссылки, полученные из support.php. */
    data class Links(
        val chat: String,
        val chatStart: String,
        val help: String,
        val privacy: String,
        val send: String,
        val fetchedAt: Long,
    ) {
        /** true, если ссылка на чат не пустая. */
        val hasChat: Boolean get() = chat.isNotBlank()
    }

    /** Последние сохранённые ссылки (пусто = ещё ни разу не синхронизировались). */
    fun cached(context: Context): Links {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Read separately so an absent or blank stored value falls back to HELP_PAGE.
        val help = p.getString(KEY_HELP, "") ?: ""
        return Links(
            chat = p.getString(KEY_CHAT, "") ?: "",
            chatStart = p.getString(KEY_CHAT_START, "") ?: "",
            help = help.ifBlank { HELP_PAGE },
            privacy = p.getString(KEY_PRIVACY, "") ?: "",
            send = p.getString(KEY_SEND, "") ?: "",
            fetchedAt = p.getLong(KEY_AT, 0L),
        )
    }

    /** Ссылка открытия диалога с кодом устройства. */
    fun chatUrlFor(links: Links, latinCode: String): String = when {
        // No chat means no dialog link, even if chatStart is set.
        !links.hasChat -> ""
        links.chatStart.isBlank() -> links.chat
        // Replaces every occurrence of <code>; without the placeholder the code is appended to the
        // end instead.
        links.chatStart.contains("<code>") -> links.chatStart.replace("<code>", latinCode)
        else -> links.chatStart + latinCode
    }

    /**
     * Скачать актуальные ссылки с сайта. Синхронно — вызывать только с фона.
     * При ошибке возвращает текущий кеш (или дефолты).
     */
    fun refresh(context: Context, log: DragonLog = DragonLog(context)): Links {
        val body = try {
            val conn = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "VendorTV/303 (${DeviceFace.current(context)})")
            }
            // Reading responseCode sends the request, so network failures surface here and go to
            // the catch below; any non-200 status returns the cache.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                log.event("support_link", false, "http_${conn.responseCode}")
                return cached(context)
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            log.event("support_link", false, e.javaClass.simpleName)
            return cached(context)
        }

        return try {
            val json = JSONObject(body)
            val status = json.optString("status", "")
            val chat = json.optString("chat", "")
            // A "none" status or blank chat keeps the previously stored links untouched rather
            // than clearing them.
            if (status == "none" || chat.isBlank()) {
                log.event("support_link", true, "no_bot")
                cached(context)
            } else {
                // Only written when chat is non-blank, so a stored empty chat means a successful
                // sync never happened.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_CHAT, chat)
                    .putString(KEY_CHAT_START, json.optString("chat_start", ""))
                    .putString(KEY_HELP, json.optString("help", HELP_PAGE))
                    .putString(KEY_PRIVACY, json.optString("privacy", ""))
                    .putString(KEY_SEND, json.optString("otpravka", ""))
                    .putLong(KEY_AT, System.currentTimeMillis())
                    .apply()
                log.event("support_link", true, "updated")
                // apply() updates the in-memory prefs at once, so this read already sees the new
                // values, and a blank help from the server comes back as HELP_PAGE.
                cached(context)
            }
        } catch (e: Exception) {
            // Malformed JSON also falls back to the cache without touching stored links.
            log.event("support_link", false, e.javaClass.simpleName)
            cached(context)
        }
    }
}
