package ru.welleza.launcher.log

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import ru.welleza.launcher.diag.DragonCode

/**
 * "Чёрный ящик": каждая команда (распознанная фраза, интент, найден ли он,
 * выполнена ли) и прочие события пишутся в JSON-файл за день —
 * logs/dragon-ГГГГ-ММ-ДД.jsonl в каталоге файлов приложения (по строке на
 * событие). Хранятся только 14 последних файлов.
 */
class DragonLog(context: Context) {

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, so logging still works
     * without external storage.
     */
    private val dir = folder(context)

    private fun file(): File {
        dir.mkdirs()
        // Locale.US keeps ASCII digits in the file name whatever the device locale is.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val f = File(dir, "dragon-$today.jsonl")
        // Cleanup runs only while today's file is absent, before it is created, so up to KEEP_DAYS
        // older files stay beside it.
        if (!f.exists()) cleanOld()
        return f
    }

    private fun cleanOld() {
        try {
            // Zero-padded dates in the names sort by text in date order, so newest-first plus drop
            // leaves the newest KEEP_DAYS.
            days(dir).drop(KEEP_DAYS).forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /** Код ошибки по тексту старого формата; пусто, если не распознан. */
    private fun codeOf(error: String?): String =
        DragonCode.fromLegacy(error)?.code ?: ""

    fun command(heard: String, intent: String, intentFound: Boolean,
                executed: Boolean, error: String?) {
        write(JSONObject()
            .put("time", stamp.format(Date()))
            .put("type", "command")
            .put("heard", heard)
            .put("intent", intent)
            .put("intent_found", intentFound)
            .put("executed", executed)
            .put("error", error ?: JSONObject.NULL)
            .put("code", codeOf(error).ifEmpty { JSONObject.NULL }))
    }

    fun event(name: String, ok: Boolean, error: String? = null) {
        write(JSONObject()
            .put("time", stamp.format(Date()))
            .put("type", "event")
            .put("name", name)
            .put("ok", ok)
            .put("error", error ?: JSONObject.NULL)
            .put("code", codeOf(error).ifEmpty { JSONObject.NULL }))
    }

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun write(json: JSONObject) {
        // A failed write drops the line rather than throwing into the caller.
        try { file().appendText(json.toString() + "\n") }
        catch (_: Exception) {}
    }

    companion object {
        private const val KEEP_DAYS = 14

        /** Папка журналов: logs в каталоге внешних файлов, без него — во внутреннем. */
        fun folder(context: Context): File = File(
            context.getExternalFilesDir(null) ?: context.filesDir, "logs"
        )

        /** Журналы по дням, самый новый первым. */
        fun days(context: Context): List<File> = days(folder(context))

        private fun days(dir: File): List<File> =
            dir.listFiles { d -> d.name.startsWith("dragon-") && d.name.endsWith(".jsonl") }
                ?.sortedByDescending { it.name } ?: emptyList()
    }
}
