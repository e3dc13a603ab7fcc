/*
 * Lists the wallpaper sources a user can pick and resolves each to an ordered list of image paths.
 * OFF gives none, PERSONAL gives absolute file paths from the personal album, and the rest give
 * asset paths under wallpapers/<folder>. The choice is stored by enum name and read back by
 * current, which falls back to OFF.
 */
package ru.welleza.launcher.theme

import android.content.Context
import java.io.File
import ru.welleza.launcher.R

internal enum class PhotoCollection(val folder: String, val title: Int) {
    OFF("", R.string.photos_off),
    CATS("cats", R.string.photos_cats),
    DOGS("dogs", R.string.photos_dogs),
    CARS("cars", R.string.photos_cars),
    KIDS("kids", R.string.photos_kids),
    FLOWERS("flowers", R.string.photos_flowers),
    NATURE("nature", R.string.photos_nature),
    OCEANS("oceans", R.string.photos_oceans),
    WINTER("winter", R.string.photos_winter),
    AUTUMN("autumn", R.string.photos_autumn),
    SPRING("spring", R.string.photos_spring),
    SUMMER("summer", R.string.photos_summer),
    MINIMAL("minimal", R.string.photos_minimal),
    SPACE("space", R.string.photos_space),
    ANIMALS("animals", R.string.photos_animals),
    PERSONAL("", R.string.photos_personal);

    fun photos(context: Context): List<String> = when (this) {
        OFF -> emptyList()
        PERSONAL -> PersonalPhotoAlbum.photos(context).map(File::getAbsolutePath)
        else -> "wallpapers/$folder".let { folder ->
            context.assets.list(folder).orEmpty()
                .filter { it.endsWith(".jpg") }
                .sorted()
                .map { "$folder/$it" }
        }
    }

    fun save(context: Context) {
        wallpaperPrefs(context).edit().putString("collection", name).apply()
    }

    companion object {
        fun current(context: Context): PhotoCollection {
            val preferences = wallpaperPrefs(context)
            val stored = preferences.getString("collection", null)
            // A stored BEACHES is read as OCEANS.
            if (stored == "BEACHES") return OCEANS
            // PERSONAL without an active album would have no photos, so OFF is returned.
            if (
                stored == PERSONAL.name &&
                PersonalPhotoAlbum.active(context) == null
            ) return OFF
            return entries.firstOrNull { it.name == stored } ?: OFF
        }
    }
}
