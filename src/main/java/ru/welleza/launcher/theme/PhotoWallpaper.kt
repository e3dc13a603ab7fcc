package ru.welleza.launcher.theme

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DeviceFace

internal fun wallpaperPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("photo_wallpaper", Context.MODE_PRIVATE)

/**
 * Photo wallpaper slideshow for the launcher background.
 *
 * Shows the selected photos as the root view's background, decoding them off the
 * main thread. Switching between photos is a TransitionDrawable crossfade between
 * the previous and the next photo. The theme background is shown while there are
 * no photos and before the first photo is decoded.
 *
 * A generation counter drops decodes that finish after pause()/close().
 */
class PhotoWallpaper(
    private val context: Context,
    private val root: View
) {

    private val handler = Handler(Looper.getMainLooper())
    private val decoder = Executors.newSingleThreadExecutor()
    // Bumped on pause()/close(); a decode that finishes after that is discarded.
    private var generation = 0

    // The theme's own background, shown whenever there are no photos.
    // On Sber devices it is the screen_bg_dragon drawable.
    private val themeBackground: Drawable? = if (DeviceFace.isSber(context)) {
        context.getDrawable(R.drawable.screen_bg_dragon) ?: root.background
    } else root.background
    private var current: Drawable? = null
    private var photos: List<String> = emptyList()
    private var next = 0
    private var collection = PhotoCollection.OFF
    private var quality = PhotoQuality.AUTO
    private var intervalMs = 0L
    private var fadeMs = 0

    private val advance = Runnable { showNext() }

    /** Reads the photo settings fresh and (re)starts the slideshow on the theme background. */
    fun resume() {
        // Pausing first bumps the generation and clears pending posts, so a decode or advance left
        // over from the previous run can't land on the new one.
        pause()
        intervalMs = PhotoTiming.INTERVAL.current(context).toLong()
        fadeMs = PhotoTiming.FADE.current(context)
        val newCollection = PhotoCollection.current(context)
        val newQuality = PhotoQuality.current(context)
        val newPhotos = newCollection.photos(context)
        // Reset the cursor only when the collection, quality, or its membership changed.
        if (newCollection != collection || newQuality != quality || newPhotos != photos) {
            collection = newCollection
            quality = newQuality
            current = null
            next = 0
        }
        photos = newPhotos
        if (photos.isEmpty()) {
            current = null
            root.background = themeBackground
        } else if (current == null) {
            root.background = themeBackground
            showNext()
        } else if (photos.size > 1) {
            // A single photo is never rotated, so no advance is scheduled for it.
            handler.postDelayed(advance, intervalMs)
        }
    }

    /** Stops the rotation and keeps the current photo on the root. */
    fun pause() {
        generation++
        handler.removeCallbacksAndMessages(null)
        // Pausing mid-crossfade replaces the transition with the final photo.
        current?.let { root.background = it }
    }

    /** pause() + shut the decoder down. */
    fun close() {
        pause()
        decoder.shutdownNow()
    }

    private fun showNext() {
        val gen = generation
        // The modulo keeps the cursor in range and wraps it: with 3 photos and next = 2, index 2
        // is shown and next becomes 0.
        val path = photos[next % photos.size]
        next = (next + 1) % photos.size

        // Decode at the actual screen height; the display height covers a first
        // decode before the root view is laid out.
        val targetHeight = (root.height.takeIf { it > 0 }
            ?: context.resources.displayMetrics.heightPixels)
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val qualityHeight = if (quality == PhotoQuality.AUTO && am.isLowRamDevice) {
            1080
        } else {
            quality.height
        }
        // Never decode above the screen height; floor at 360 so a tiny measured
        // height can't shrink the decode to nothing.
        val decodeHeight = minOf(targetHeight, qualityHeight).coerceAtLeast(360)

        decoder.execute {
            val bitmap = try {
                decode(path, decodeHeight)
            } catch (e: Exception) {
                null
            } catch (e: OutOfMemoryError) {
                null
            }
            handler.post {
                // A stale result is recycled and returns before scheduling, so it never restarts
                // the rotation.
                if (gen != generation) {
                    bitmap?.recycle()
                    return@post
                }
                // A failed decode leaves the previous photo up, but the rotation still moves on to
                // the next path.
                if (bitmap != null) {
                    // Theme-tinted legibility scrim over the photo: dims on a light
                    // theme, lightens on a dark one.
                    val drawable = PhotoBackground(
                        bitmap, scrim(), fitPortrait = collection == PhotoCollection.PERSONAL)
                    val old = current
                    current = drawable
                    if (old == null || fadeMs == 0) {
                        root.background = drawable
                    } else {
                        val transition = TransitionDrawable(arrayOf(old, drawable))
                        root.background = transition
                        transition.startTransition(fadeMs)
                        // After the crossfade settles, keep only the new photo on the root.
                        handler.postDelayed({
                            // Swapping the settled transition for the plain drawable releases the
                            // old photo; the extra 50 ms lets the fade finish first.
                            if (gen == generation) root.background = drawable
                        }, fadeMs.toLong() + 50)
                    }
                }
                // The interval starts when the result is posted, so decode time is not counted in
                // it.
                if (photos.size > 1) handler.postDelayed(advance, intervalMs)
            }
        }
    }

    private fun decode(path: String, wantPx: Int): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Absolute paths are read from the file system; anything else is an asset path.
            val source = if (path.startsWith("/")) {
                ImageDecoder.createSource(File(path))
            } else {
                ImageDecoder.createSource(context.assets, path)
            }
            // Software allocator + low-RAM memory policy; the aspect ratio is preserved.
            return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
                // The target height is capped at the source height, so images are never upscaled.
                // Example: 4000x3000 at wantPx 1080 gives 1440x1080.
                val h = minOf(wantPx, info.size.height)
                val w = info.size.width * h / info.size.height
                decoder.setTargetSize(w, h)
            }
        }
        // Pre-P fallback: full size for 2160 and above, otherwise half size.
        val sample = if (wantPx >= 2160) 1 else 2
        val stream = if (path.startsWith("/")) FileInputStream(File(path)) else context.assets.open(path)
        return stream.use {
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeStream(it, null, options)
        }
    }

    /**
     * Legibility scrim color, chosen from the luminance of `dragonText`: a dark
     * translucent scrim for light text, a light one for dark text.
     */
    private fun scrim(): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(R.attr.dragonText, tv, true)
        // The attribute may hold a color resource reference or an inline color value.
        val text = if (tv.resourceId != 0) {
            context.resources.getColor(tv.resourceId)
        } else {
            tv.data
        }
        // Weighted luma from 0 to 255. White text gives 255, so the scrim is translucent black;
        // black text gives 0 and a translucent white scrim.
        val luminance = (Color.red(text) * 299 + Color.green(text) * 587 + Color.blue(text) * 114) / 1000
        return if (luminance > 128) 0x66000000 else 0x88FFFFFF.toInt()
    }

}
