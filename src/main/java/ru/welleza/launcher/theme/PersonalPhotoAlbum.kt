/*
 * Keeps device-local photo albums: album ids and names sit in a private shared-preferences file,
 * and JPEG files sit in per-album folders under the app's files directory. albums builds the
 * visible list, and active resolves the stored selection against it. add checks an album against
 * that list before writing any files. add, remove and removeAlbum are synchronized on the object,
 * so an upload and a deletion never run at the same time, and two uploads never share the
 * incoming.tmp file at once.
 */
package ru.welleza.launcher.theme

import android.content.Context
import android.graphics.BitmapFactory
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import ru.welleza.launcher.R
import ru.welleza.launcher.lab.PhotoUploadResult

/** Device-local photo albums; names live in shared preferences, photos in the app's files directory. */
object PersonalPhotoAlbum {
    data class Album(val id: String, val name: String)

    /**
     * add returns FULL once an album already holds this many JPEGs, so the 31st upload is refused.
     */
    const val LIMIT = 30
    private const val DEFAULT = "default"

    private fun preferences(context: Context) =
        context.getSharedPreferences("personal_photo_albums", Context.MODE_PRIVATE)

    /**
     * The default album comes first unless it was deleted, and user albums follow sorted
     * case-insensitively by name. An id in the set with no name entry is dropped.
     */
    fun albums(context: Context): List<Album> {
        val preferences = preferences(context)
        val default = Album(
            DEFAULT,
            preferences.getString("name_$DEFAULT", null) ?: context.getString(R.string.photos_personal)
        )
        val users = preferences.getStringSet("albums", emptySet()).orEmpty().mapNotNull { id ->
            preferences.getString("name_$id", null)?.let { Album(id, it) }
        }.sortedBy { it.name.lowercase() }
        return (if (preferences.getBoolean("default_deleted", false)) emptyList() else listOf(default)) + users
    }

    /**
     * Gives null when the stored id matches no listed album, for example after the default album
     * was deleted and nothing else was selected.
     */
    fun active(context: Context) =
        preferences(context).getString("active", DEFAULT).let { id -> albums(context).firstOrNull { it.id == id } }

    fun select(context: Context, album: Album) {
        preferences(context).edit().putString("active", album.id).apply()
        PhotoCollection.PERSONAL.save(context)
    }

    /**
     * A null album creates a new one with a random UUID id and adds it to the id set. An existing
     * album is only renamed.
     */
    fun saveName(context: Context, album: Album?, name: String): Album {
        val preferences = preferences(context)
        val id = album?.id ?: UUID.randomUUID().toString()
        val editor = preferences.edit()
            .putString("name_$id", name)
        if (album == null) {
            editor.putStringSet("albums", preferences.getStringSet("albums", emptySet()).orEmpty() + id)
        }
        editor.apply()
        return Album(id, name)
    }

    // The default album uses the root folder, other albums a subfolder named by id.
    private fun folder(context: Context, album: Album) =
        if (album.id == DEFAULT) File(context.filesDir, "personal-wallpapers")
        else File(context.filesDir, "personal-wallpapers/${album.id}")

    /**
     * Sorted oldest first by modification time, with ties broken by name. A null album or a
     * missing folder gives an empty list.
     */
    fun photos(context: Context, album: Album? = active(context)) =
        album?.let { folder(context, it) }?.listFiles().orEmpty()
            .filter { it.isFile && it.extension == "jpg" }
            .sortedWith(compareBy({ it.lastModified() }, { it.name }))

    /** Streams [length] bytes into a temporary file and keeps it only if it is a JPEG of at most 3840x3840. */
    @Synchronized
    fun add(context: Context, album: Album, input: InputStream, length: Int): PhotoUploadResult {
        if (albums(context).none { it.id == album.id }) return PhotoUploadResult.FAILED
        if (photos(context, album).size >= LIMIT) return PhotoUploadResult.FULL
        val folder = folder(context, album)
        if (!folder.isDirectory && !folder.mkdirs()) return PhotoUploadResult.FAILED
        val temp = File(folder, "incoming.tmp")
        try {
            try {
                // The 30-second deadline is checked only between reads, so a single blocking read
                // is not cut short.
                val deadline = System.nanoTime() + 30_000_000_000L
                FileOutputStream(temp).use { output ->
                    val buffer = ByteArray(16 * 1024)
                    var remaining = length
                    while (remaining > 0) {
                        if (System.nanoTime() > deadline) throw IOException("Photo upload timed out")
                        // Each read asks for at most the remaining count, so input past length is
                        // left unread.
                        val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                        if (read < 0) throw EOFException("Incomplete photo")
                        output.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            } catch (e: IOException) {
                return PhotoUploadResult.FAILED
            }
            // This pass reads only the header. A 4000x3000 JPEG gives INVALID without being fully
            // decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temp.path, bounds)
            if (bounds.outMimeType != "image/jpeg" || bounds.outWidth !in 1..3840 || bounds.outHeight !in 1..3840) {
                return PhotoUploadResult.INVALID
            }
            // A full decode at one eighth scale shows that the data really decodes. The bitmap is
            // recycled at once, and a null result means INVALID.
            val sample = BitmapFactory.Options().apply { inSampleSize = 8 }
            BitmapFactory.decodeFile(temp.path, sample)?.recycle() ?: return PhotoUploadResult.INVALID
            return if (temp.renameTo(File(folder, "${UUID.randomUUID()}.jpg"))) PhotoUploadResult.SAVED
            else PhotoUploadResult.FAILED
        } finally {
            // Runs on every path. After a successful rename, the temporary file no longer exists
            // under that name.
            temp.delete()
        }
    }

    /**
     * Deletes only files directly inside the album's folder, so a file in another album's
     * subfolder returns false.
     */
    @Synchronized
    fun remove(context: Context, album: Album, photo: File) =
        photo.parentFile == folder(context, album) && photo.delete()

    @Synchronized
    fun removeAlbum(context: Context, album: Album) {
        val preferences = preferences(context)
        val editor = preferences.edit().remove("name_${album.id}")
        // The default album is not in the id set, so a flag hides it instead.
        if (album.id == DEFAULT) editor.putBoolean("default_deleted", true)
        else editor.putStringSet("albums", preferences.getStringSet("albums", emptySet()).orEmpty() - album.id)
        editor.apply()
        photos(context, album).forEach { it.delete() }
        // The default album's root folder is kept, because the other albums' subfolders live
        // inside it.
        if (album.id != DEFAULT) folder(context, album).delete()
    }
}
