/*
 * Runs one phone upload session at a time for a personal album. It starts a local server whose
 * page accepts photos and shows that server's URL as a QR code in a dialog with a live photo
 * count. The session ends on OK, cancel, dismissal or after ten minutes. The three session fields
 * are set only after every step that can fail has succeeded, and close clears them only for the
 * activity that owns them. Each failure path shows a message dialog whose OK calls onDone.
 */
package ru.welleza.launcher.theme

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.Inet4Address
import ru.welleza.launcher.R
import ru.welleza.launcher.lab.PhoneRemote
import ru.welleza.launcher.lab.PhoneRemoteServer
import ru.welleza.launcher.lab.PhotoUploadResult
import ru.welleza.launcher.support.QrPicture

internal object PersonalPhotoUpload {
    private var owner: Activity? = null
    private var dialog: AlertDialog? = null
    private var server: PhoneRemoteServer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Closes whichever activity owns the session when the timer fires; this path does not call
     * onDone.
     */
    private val expire = Runnable { owner?.let(::close) }

    fun show(activity: Activity, album: PersonalPhotoAlbum.Album, onDone: () -> Unit) {
        // Ends any earlier session first, whichever activity owned it, so only one server runs.
        owner?.let(::close)
        val context: Context = activity
        val photos = PersonalPhotoAlbum.photos(context, album)
        val address = PhoneRemote.localAddress(context)
            ?: run {
                // Without a local network address no server is started, and the message's OK still
                // reports completion through onDone.
                AlertDialog.Builder(context)
                    .setTitle(album.name)
                    .setMessage(R.string.phone_remote_no_network)
                    .setPositiveButton(android.R.string.ok) { _, _ -> onDone() }
                    .show()
                return
            }
        val countView = TextView(context).apply {
            gravity = Gravity.CENTER
            text = activity.getString(
                R.string.photos_personal_count,
                photos.size,
                PersonalPhotoAlbum.LIMIT,
            )
        }
        // An IOException from reading the page asset or starting the server lands in the catch
        // below.
        val uploadServer = try {
            val applicationContext = activity.applicationContext
            PhoneRemoteServer(
                address = address.address as Inet4Address,
                prefix = address.prefixLength,
                page = activity.assets.open("personal-photos.html").use { it.readBytes() },
                uploadPhoto = { input, length ->
                    val result = PersonalPhotoAlbum.add(applicationContext, album, input, length)
                    // Refresh the photo count on the main thread while this dialog is still shown
                    if (result == PhotoUploadResult.SAVED) handler.post {
                        // Skips the update once this session was closed or replaced, because close
                        // clears owner and the view belongs to a dismissed dialog.
                        if (owner === activity && dialog?.isShowing == true) countView.text =
                            activity.getString(
                            R.string.photos_personal_count,
                            PersonalPhotoAlbum.photos(applicationContext, album).size,
                            PersonalPhotoAlbum.LIMIT,
                        )
                    }
                    result
                },
                command = { false },
            )
        } catch (e: IOException) {
            AlertDialog.Builder(context)
                .setTitle(album.name)
                .setMessage(R.string.phone_remote_error)
                .setPositiveButton(android.R.string.ok) { _, _ -> onDone() }
                .show()
            return
        }
        // The QR side is 39% of the screen height, so 2400 px gives 936, and the image view uses
        // the same height.
        val size = (activity.resources.displayMetrics.heightPixels * 0.39).toInt()
        val qr = QrPicture.of(uploadServer.url, size) ?: run {
            // The server is already running but not yet stored in server, so close would not reach
            // it and it is shut here.
            uploadServer.close()
            AlertDialog.Builder(context)
                .setTitle(album.name)
                .setMessage(R.string.phone_remote_error)
                .setPositiveButton(android.R.string.ok) { _, _ -> onDone() }
                .show()
            return
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setText(R.string.photos_personal_help)
            })
            addView(ImageView(context).apply {
                setImageBitmap(qr)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size))
            addView(countView)
        }
        // Stored only now, after every step that could bail out, so close finds a complete
        // session.
        owner = activity
        server = uploadServer
        // lateinit lets the dismiss listener compare against the very dialog it belongs to.
        lateinit var current: AlertDialog
        current = AlertDialog.Builder(context)
            .setTitle(album.name)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                close(activity)
                onDone()
            }
            .setOnCancelListener {
                close(activity)
                onDone()
            }
            .create()
            .apply {
                setOnDismissListener {
                    // close sets dialog to null before dismissing, so dismissing a replaced dialog
                    // leaves the newer session running; a plain dismissal does not call onDone.
                    if (dialog === current) close(activity)
                }
                show()
            }
        dialog = current
        // The upload session ends on its own after ten minutes
        handler.postDelayed(expire, 10 * 60 * 1000L)
    }

    fun close(activity: Activity) {
        // Does nothing unless the given activity owns the session, so a stale caller cannot end
        // another activity's session.
        if (owner !== activity) return
        // Cleared first so that the dismiss listener, which runs again through dismiss below,
        // returns early.
        owner = null
        handler.removeCallbacks(expire)
        server?.close()
        server = null
        val shown = dialog
        dialog = null
        shown?.dismiss()
    }
}
