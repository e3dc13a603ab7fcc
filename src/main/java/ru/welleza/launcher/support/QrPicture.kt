/*
 * Turns a text into a black-and-white QR bitmap, or measures how many modules a QR for that text
 * needs. Both use the zxing writer with error-correction level M and UTF-8. They differ only in
 * the quiet margin: 2 for drawing, 0 for counting.
 */
package ru.welleza.launcher.support

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

// Рисует QR-код в чёрно-белый bitmap.
object QrPicture {

    fun of(text: String, size: Int): Bitmap? {
        // Blank text or a non-positive side skips zxing entirely and returns null, just like a
        // failed encode.
        if (text.isBlank() || size <= 0) return null
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 2
        )
        return try {
            // zxing scales the code to fit the requested side. For example, 29 modules at 600 px
            // gives 20 px per module, and the remainder becomes white padding, so the matrix is
            // the full requested size.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val picture = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
            for (x in 0 until matrix.width) {
                for (y in 0 until matrix.height) {
                    picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            picture
        } catch (e: Exception) {
            // Не удалось закодировать — остаёмся без картинки.
            null
        }
    }

    // Сколько модулей в стороне QR без полей; -1 при сбое кодирования.
    fun modulesFor(text: String): Int {
        return try {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.MARGIN to 0
            )
            // With a 0×0 request and no margin, zxing returns the unscaled matrix, so its width is
            // the module count itself.
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints).width
        } catch (e: Exception) {
            -1
        }
    }
}
