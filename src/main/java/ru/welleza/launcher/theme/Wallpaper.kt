package ru.welleza.launcher.theme

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import java.io.File

/** Фон из приватной папки внешних файлов лаунчера. */
object Wallpaper {

    /**
     * Order is priority: the first non-empty file in this list is used.
     */
    private val NAMES = listOf("fon.jpg", "fon.png", "wallpaper.jpg", "wallpaper.png")

    /** Прозрачность чёрной вуали поверх картинки, чтобы текст читался. */
    private const val VEIL_ALPHA = 153

    fun file(context: android.content.Context): File? {
        // Null when external storage is unavailable; the caller then keeps the current background.
        val dir = context.getExternalFilesDir(null) ?: return null
        return NAMES.map { File(dir, it) }
            .firstOrNull { it.isFile && it.length() > 0 }
    }

    /** Ставит картинку фоном корня с затемняющей вуалью; без картинки ничего не меняет. */
    fun applyTo(context: android.content.Context, root: View) {
        val path = file(context)?.absolutePath ?: return
        // An undecodable file (null) and an OutOfMemoryError are treated alike: the background is
        // left as it was.
        val source = try {
            BitmapFactory.decodeFile(path)
        } catch (oom: OutOfMemoryError) {
            null
        } ?: return
        // The veil is 153 shl 24 = 0x99000000, black at 60% opacity, drawn over the bitmap.
        root.background = LayerDrawable(
            arrayOf(
                BitmapDrawable(context.resources, source),
                ColorDrawable(VEIL_ALPHA shl 24),
            )
        )
    }
}
