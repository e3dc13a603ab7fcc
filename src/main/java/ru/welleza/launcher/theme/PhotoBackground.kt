/*
 * Draws a bitmap centered in its bounds, scaled to cover them, then lays the scrim color over
 * everything. When fitPortrait is set, a portrait image is instead scaled to fit inside the bounds
 * over a dark fill. setAlpha scales the image, the fill and the scrim's own alpha alike.
 */
package ru.welleza.launcher.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class PhotoBackground(
    private val image: Bitmap,
    private val scrim: Int,
    private val fitPortrait: Boolean,
) : Drawable() {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val target = RectF()
    private var opacity = 255

    override fun draw(canvas: Canvas) {
        val scaleX = bounds.width().toFloat() / image.width
        val scaleY = bounds.height().toFloat() / image.height
        val contain = fitPortrait && image.height > image.width
        // With 1080x1920 bounds and a 1500x1000 photo, scaleX is 0.72 and scaleY is 1.92; cover
        // picks 1.92 and the clip crops the sides.
        val scale = if (contain) minOf(scaleX, scaleY) else maxOf(scaleX, scaleY)
        val width = image.width * scale / 2
        val height = image.height * scale / 2
        target.set(
            bounds.exactCenterX() - width,
            bounds.exactCenterY() - height,
            bounds.exactCenterX() + width,
            bounds.exactCenterY() + height,
        )
        val clip = canvas.save()
        // Keeps the covering image, which can overflow, inside the bounds.
        canvas.clipRect(bounds)
        if (contain) {
            // Dark fill behind a portrait photo that doesn't cover the bounds
            paint.color = 0xff18212a.toInt()
            paint.alpha = opacity
            canvas.drawRect(bounds, paint)
        }
        paint.alpha = opacity
        canvas.drawBitmap(image, null, target, paint)
        paint.color = scrim
        // The scrim's alpha is scaled by opacity, so scrim alpha 128 at opacity 128 gives 64.
        paint.alpha = (scrim ushr 24) * opacity / 255
        canvas.drawRect(bounds, paint)
        canvas.restoreToCount(clip)
    }

    override fun setAlpha(alpha: Int) {
        opacity = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Android drawable format")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
