/*
 * Outcomes of a photo upload, each carrying the HTTP status and reason sent back.
 */
package ru.welleza.launcher.lab

enum class PhotoUploadResult(val status: Int, val reason: String) {
    SAVED(201, "Created"),
    INVALID(422, "Invalid Photo"),
    FULL(409, "Album Full"),
    FAILED(507, "Storage Unavailable")
}
