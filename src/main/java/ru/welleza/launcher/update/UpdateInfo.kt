package ru.welleza.launcher.update

/**
 * Metadata for one published APK build.
 */
data class UpdateInfo(
    /** Id of the target device the [url] build belongs to. */
    val device: String,
    /** Human-readable version label. */
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val size: Long,
    /** SHA-256 checksum of the APK. */
    val sha256: String,
    val minSdk: Int,
    val published: String,
    val notes: String,
    /** Application id of the APK. */
    val packageName: String,
    /** Release-series tag; empty when not given. */
    val release: String = "",
    val codeExact: Boolean = true,
) {
    /** APK file name built from device, version name and version code. */
    val fileName: String get() = "dragon-tv-$device-$versionName-$versionCode.apk"
}
