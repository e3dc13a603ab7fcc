package ru.welleza.launcher.assistant

import android.content.Context
import java.io.File
import ru.welleza.launcher.log.DragonLog

/**
 * Ставит офлайн-модель VOSK, которую APK везёт в assets/vosk-model, в
 * <внешние файлы>/vosk-model. Модель не вложена — ничего не делает.
 */
object VoskModelInstaller {
    /** Папка модели в assets. */
    private const val ASSET_DIR = "vosk-model"
    /** Отметка внутри установленной модели: с какой установки APK она скопирована. */
    private const val STAMP = ".installed-from"

    /** Blocking and idempotent: a model already copied from this APK is left as it is. */
    @Synchronized
    fun install(context: Context, log: DragonLog) {
        val shipped = try { context.assets.list(ASSET_DIR).orEmpty() } catch (_: Exception) { emptyArray() }
        if (shipped.isEmpty()) return
        val root = context.getExternalFilesDir(null) ?: return
        val target = File(root, VoskSpeechEngine.MODEL_DIR)
        // The APK's install time tells a new APK (possibly with a new model) from a restart.
        val apk = try {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        } catch (_: Exception) { "" }
        val stamp = File(target, STAMP)
        if (stamp.isFile && stamp.readText() == apk) return
        // The copy goes to a side folder and is moved in whole, so VoskSpeechEngine never sees
        // half a model.
        val part = File(root, VoskSpeechEngine.MODEL_DIR + ".part")
        try {
            part.deleteRecursively()
            copy(context, ASSET_DIR, part)
            File(part, STAMP).writeText(apk)
            target.deleteRecursively()
            if (!part.renameTo(target)) throw IllegalStateException("rename")
            log.event("vosk_model_install", true)
        } catch (e: Exception) {
            part.deleteRecursively()
            log.event("vosk_model_install", false, e.javaClass.simpleName)
        }
    }

    /** Папка assets [path] со всем содержимым — в [dest]. */
    private fun copy(context: Context, path: String, dest: File) {
        val children = context.assets.list(path).orEmpty()
        // Asset folders list their children; a file lists none.
        if (children.isEmpty()) {
            dest.parentFile?.mkdirs()
            context.assets.open(path).use { input -> dest.outputStream().use { input.copyTo(it) } }
            return
        }
        dest.mkdirs()
        children.forEach { copy(context, "$path/$it", File(dest, it)) }
    }
}
