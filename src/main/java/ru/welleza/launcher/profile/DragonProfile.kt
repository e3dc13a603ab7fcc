/*
 * Collects the launcher's own state into one JSON object: chosen SharedPreferences strings,
 * favorites counters, a few text files from the external files directory, device build fields, the
 * app version and system state. It can save that object as a fixed file plus a dated copy, load it
 * back, compare it with the present state and write it back. snapshot is the single producer: save
 * serializes it, diff compares a saved object against a fresh snapshot, and restoreOwn writes
 * prefs and files from a saved object. PREF_FILES and SETTING_FILES drive all three, so an entry
 * added there is captured, compared and restored together. System state is recorded and compared
 * but never written back.
 */
package ru.welleza.launcher.profile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Профиль устройства — снимок подгонки Dragon. Можно сохранить, посмотреть
 * «было → стало» и восстановить только СВОИ настройки Dragon (ничего чужого не трогаем).
 *
 * Что кладём: выбранные настройки из prefs Dragon, файлы команд/клавиш, модель и
 * прошивку устройства, версию Dragon, состояние системы (дом, спец.возможность,
 * права). Права и спец.возможность автоматически не возвращаются.
 */
class DragonProfile(private val context: Context) {

    /**
     * mkdirs runs on every access, so save can write into the folder without a separate setup
     * call.
     */
    private val dir: File
        get() = File(context.getExternalFilesDir(null), DIR).apply { mkdirs() }

    /** Постоянный «рабочий» профиль — всегда последний сохранённый. */
    val file: File get() = File(dir, FILE)

    fun snapshot(name: String = DEFAULT_NAME): JSONObject {
        val root = JSONObject()
        root.put("name", name)
        root.put("format", FORMAT)
        // Minute resolution only; the exact moment is not needed for comparisons.
        root.put("created", SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date()))
        root.put("dragon", dragonVersion())

        root.put("device", JSONObject().apply {
            put("model", Build.MODEL)
            put("manufacturer", Build.MANUFACTURER)
            put("firmware", Build.DISPLAY)
            put("android", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
        })

        val prefs = JSONObject()
        for ((file, keys) in PREF_FILES) {
            val sp = context.getSharedPreferences(file, Context.MODE_PRIVATE)
            val o = JSONObject()
            for (k in keys) {
                // A key absent from the prefs is left out of the object; diff then reads it as
                // empty and restoreOwn leaves it untouched.
                sp.getString(k, null)?.let { o.put(k, it) }
            }
            // Favorites also hold dynamic count_ keys of any type; they are stored as strings, so
            // restoreOwn parses them back to Int, e.g. 5 becomes "5" and then 5 again.
            if (file == "dragon_favorites") {
                sp.all.filterKeys { it.startsWith("count_") }
                    .forEach { (k, v) -> o.put(k, v.toString()) }
            }
            prefs.put(file, o)
        }
        root.put("prefs", prefs)

        val files = JSONObject()
        for (fn in SETTING_FILES) {
            val f = File(context.getExternalFilesDir(null), fn)
            // A missing file is left out, and restoreOwn treats that absence as a reason to delete
            // the file.
            if (f.isFile) files.put(fn, f.readText())
        }
        root.put("files", files)

        root.put("system", systemState())
        return root
    }

    /** Снять и сохранить: постоянный файл + датированная копия-история. */
    @Throws(JSONException::class)
    fun save(name: String = DEFAULT_NAME): File {
        // The same indented text goes to both files, so the dated copy always matches the working
        // file. Its name has minute resolution, so two saves in the same minute overwrite the same
        // copy.
        val text = snapshot(name).toString(2)
        file.writeText(text)
        val dated = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())
        File(dir, "dragon-profile-$dated.json").writeText(text)
        return file
    }

    /**
     * A missing file, a read failure or malformed JSON all yield null.
     */
    fun load(): JSONObject? = try {
        if (file.isFile) JSONObject(file.readText()) else null
    } catch (_: Exception) { null }

    /** Список строк «что отличается» между сохранённым профилем и текущим состоянием. */
    fun diff(saved: JSONObject): List<String> {
        // The snapshot is taken fresh, so the result reflects state at call time, not at the last
        // save.
        val now = snapshot()
        val out = ArrayList<String>()

        val sp = saved.optJSONObject("prefs") ?: JSONObject()
        val np = now.optJSONObject("prefs") ?: JSONObject()
        for ((file, keys) in PREF_FILES) {
            val o = sp.optJSONObject(file) ?: JSONObject()
            val n = np.optJSONObject(file) ?: JSONObject()
            for (k in keys) {
                // A missing key and an empty value both become "" and compare equal.
                val a = o.optString(k, "")
                val b = n.optString(k, "")
                if (a != b) out.add("${label(k)}: было «${short(a)}», сейчас «${short(b)}»")
            }
        }

        val sf = saved.optJSONObject("files") ?: JSONObject()
        val nf = now.optJSONObject("files") ?: JSONObject()
        for (fn in SETTING_FILES) {
            // Trimming means whitespace at the ends of a file is ignored, so a trailing newline
            // alone is not reported.
            val a = sf.optString(fn, "").trim()
            val b = nf.optString(fn, "").trim()
            if (a != b) out.add("$fn: было «${short(a)}», сейчас «${short(b)}»")
        }

        val ss = saved.optJSONObject("system") ?: JSONObject()
        val ns = now.optJSONObject("system") ?: JSONObject()
        // Only home, accessibility and record_audio are compared; read_logs is recorded but never
        // reported.
        if (ss.optString("home") != ns.optString("home"))
            out.add("СИСТЕМА — домашний экран: было ${ss.optString("home")}, сейчас ${ns.optString("home")}")
        if (ss.optBoolean("accessibility") != ns.optBoolean("accessibility"))
            out.add("СИСТЕМА — служба WelleZa: было ${onOff(ss.optBoolean("accessibility"))}, сейчас ${onOff(ns.optBoolean("accessibility"))}")
        if (ss.optBoolean("record_audio") != ns.optBoolean("record_audio"))
            out.add("СИСТЕМА — микрофон: было ${onOff(ss.optBoolean("record_audio"))}, сейчас ${onOff(ns.optBoolean("record_audio"))}")

        // Firmware is checked against the running build only when the saved profile has a device
        // object.
        saved.optJSONObject("device")?.let { d ->
            if (d.optString("firmware") != Build.DISPLAY)
                out.add("ПРОШИВКА: профиль проверен на ${d.optString("firmware")}, сейчас ${Build.DISPLAY}")
        }
        if (saved.optString("dragon") != now.optString("dragon"))
            out.add("Версия WelleZa: в профиле ${saved.optString("dragon")}, сейчас ${now.optString("dragon")}")
        return out
    }

    /**
     * Восстановить СВОИ настройки Dragon из профиля. Возвращает список того, что
     * вернули. Права и спец.возможность не трогаем.
     */
    fun restoreOwn(saved: JSONObject): List<String> {
        val done = ArrayList<String>()
        val sp = saved.optJSONObject("prefs") ?: JSONObject()
        for ((file, keys) in PREF_FILES) {
            // A prefs file missing from the profile is skipped, not cleared, and keys missing from
            // its object keep their present values.
            val o = sp.optJSONObject(file) ?: continue
            val ed = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            for (k in keys) if (o.has(k)) ed.putString(k, o.optString(k))
            if (file == "dragon_favorites") {
                val keysIt = o.keys()
                while (keysIt.hasNext()) {
                    val k = keysIt.next()
                    // A counter that does not parse as an integer is restored as 0.
                    if (k.startsWith("count_")) ed.putInt(k, o.optString(k).toIntOrNull() ?: 0)
                }
            }
            // apply commits asynchronously. The file name is reported as restored even if none of
            // its keys were written.
            ed.apply()
            done.add(file)
        }
        val sf = saved.optJSONObject("files") ?: JSONObject()
        for (fn in SETTING_FILES) {
            val f = File(context.getExternalFilesDir(null), fn)
            // A file present in the profile is overwritten. A file absent from the profile but
            // present on disk is deleted and reported with the "(убран)" suffix.
            if (sf.has(fn)) {
                f.writeText(sf.optString(fn))
                done.add(fn)
            } else if (f.exists()) {
                f.delete()
                done.add("$fn (убран)")
            }
        }
        return done
    }

    /**
     * Returns "?" when nothing resolves or the lookup throws, so diff always has a string to
     * compare.
     */
    fun currentHome(): String = try {
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName ?: "?"
    } catch (_: Exception) { "?" }

    fun isHome(): Boolean = currentHome() == context.packageName

    fun accessibilityEnabled(): Boolean = try {
        // A missing setting becomes "", which gives false.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        // This is a substring test over the whole setting value. It is true if any part of the
        // enabled-services list contains this package name.
        enabled.contains(context.packageName)
    } catch (_: Exception) { false }

    @Throws(JSONException::class)
    fun systemState(): JSONObject = JSONObject().apply {
        put("home", currentHome())
        put("accessibility", accessibilityEnabled())
        put("read_logs", context.checkSelfPermission(android.Manifest.permission.READ_LOGS)
            == PackageManager.PERMISSION_GRANTED)
        put("record_audio", context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * "?" stands in both for a null versionName and for a lookup failure.
     */
    private fun dragonVersion() = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    private fun label(k: String) = when (k) {
        "theme" -> "Оформление"
        "tile_columns" -> "Ярлыков в ряд"
        "hidden_apps" -> "Убрано с главного"
        "forced_home_apps" -> "Вытащено на главный"
        "pinned" -> "Избранное"
        else -> k
    }

    /**
     * A 70-character value becomes its first 57 characters plus "…". A blank value shows as "—" so
     * an empty side is visible in the diff line.
     */
    private fun short(s: String): String =
        if (s.length > 60) s.take(57) + "…" else s.ifBlank { "—" }

    private fun onOff(b: Boolean) = if (b) "включено" else "выключено"

    companion object {
        const val DIR = "profile"
        const val FILE = "dragon-profile.json"
        const val FORMAT = 1
        const val DEFAULT_NAME = "SberBox — WelleZa TV + Салют"

        /**
         * Each pair maps a SharedPreferences file to the string keys that snapshot, diff and
         * restoreOwn handle. Favorites counters are added on top of this list.
         */
        val PREF_FILES = listOf(
            "dragon_prefs" to listOf("theme", "tile_columns"),
            "dragon_favorites" to listOf("pinned"),
            "dragon_home" to listOf("hidden_apps", "forced_home_apps")
        )
        /**
         * Names are relative to the external files directory, the same base that snapshot reads
         * and restoreOwn writes.
         */
        val SETTING_FILES = listOf(
            "voice-key.txt", "keys.txt", "audio-input.txt", "hotkey-log.txt"
        )
    }
}
