/*
 * Lets a phone on the same local network act as a D-pad remote for the launcher. show finds a
 * private IPv4 address, starts a PhoneRemoteServer with the bundled page, and shows the server URL
 * as a QR code in a pairing dialog. Each key name the server passes to its callback is run on the
 * main thread, turned into key events and dispatched to the activity currently resumed, which the
 * lifecycle callbacks track while a session is active. All state lives in this singleton and is
 * cleared together by stop, which also runs on its own thirty minutes after a session starts.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.net.Inet4Address
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import ru.welleza.launcher.R
import ru.welleza.launcher.support.QrPicture

object PhoneRemote : Application.ActivityLifecycleCallbacks {
    private val main = Handler(Looper.getMainLooper())
    private var server: PhoneRemoteServer? = null
    /**
     * A new token object is created for each server, so a callback from an earlier server fails
     * the identity check in dispatch after a restart.
     */
    private var session: Any? = null
    private var foreground: Activity? = null
    private var app: Application? = null
    private var pairing: AlertDialog? = null
    private val expire = Runnable { stop() }

    val isRunning: Boolean get() = server?.isOpen == true

    fun show(activity: Activity, onChanged: () -> Unit) {
        // When a session is already running, the existing server is reused and its QR code shown
        // again; the expiry timer is not reset.
        if (isRunning) { showPairing(activity, server!!, onChanged); return }
        val address = localAddress(activity) ?: return error(activity, R.string.phone_remote_no_network)
        // Clears any leftover state, such as a closed server or registered callbacks, before a new
        // session is built.
        stop()
        val html = try {
            activity.assets.open("phone-remote.html").use { it.readBytes() }
        } catch (e: IOException) {
            stop(); return error(activity, R.string.phone_remote_error)
        }
        try {
            // The token is created before the server so the callback can capture it, but session
            // is set only after the constructor succeeds.
            val token = Any()
            PhoneRemoteServer(address.address as Inet4Address, address.prefixLength, html) {
                dispatch(token, it)
            }.also { session = token; server = it }
        } catch (e: IOException) {
            stop(); return error(activity, R.string.phone_remote_error)
        }
        val application = activity.application
        // Callbacks are registered only after the server is up, so a failed start leaves nothing
        // registered. The current activity is stored directly because it has already resumed.
        application.registerActivityLifecycleCallbacks(this)
        app = application
        foreground = activity
        // 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
        main.postDelayed(expire, 30 * 60 * 1000L)
        showPairing(activity, server!!, onChanged)
    }

    private fun showPairing(activity: Activity, server: PhoneRemoteServer, onChanged: () -> Unit) {
        // The QR side is 40% of the screen height, so a height of 1080 px gives 432 px. The same
        // value sets the height of the image row.
        val size = (activity.resources.displayMetrics.heightPixels * 0.4).toInt()
        val code = QrPicture.of(server.url, size) ?: run { stop(); return error(activity, R.string.phone_remote_error) }
        val image = ImageView(activity).apply { setImageBitmap(code); contentDescription = activity.getString(R.string.phone_remote_title); scaleType = ImageView.ScaleType.FIT_CENTER }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { setText(R.string.phone_remote_instructions); gravity = Gravity.CENTER })
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size))
        }
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.phone_remote_title).setView(layout)
            .setPositiveButton(R.string.phone_remote_ready, null)
            .setNegativeButton(R.string.phone_remote_stop) { _, _ -> stop() }.create()
        // The identity check stops an older dialog's dismissal from clearing a newer one. While
        // pairing is non-null, dispatch rejects every key.
        dialog.setOnDismissListener { if (pairing === dialog) pairing = null; if (!activity.isDestroyed) onChanged() }
        pairing = dialog
        dialog.show()
    }

    private fun stop() {
        main.removeCallbacks(expire)
        server?.close(); server = null; session = null
        pairing?.dismiss(); pairing = null
        foreground = null
        app?.unregisterActivityLifecycleCallbacks(this); app = null
    }

    // Runs the key on the main thread; the calling server thread waits briefly for the outcome.
    private fun dispatch(token: Any, name: String): Boolean {
        val result = FutureTask(Callable {
            val activity = foreground
            // Rejects the key if there is no resumed activity, the token is stale, the server is
            // closed, the pairing dialog is open, or the activity has lost focus or is finishing.
            if (activity == null || session !== token || !isRunning || pairing != null || !activity.hasWindowFocus() || activity.isFinishing) return@Callable false
            val code = when (name) {
                "up" -> KeyEvent.KEYCODE_DPAD_UP; "down" -> KeyEvent.KEYCODE_DPAD_DOWN
                "left" -> KeyEvent.KEYCODE_DPAD_LEFT; "right" -> KeyEvent.KEYCODE_DPAD_RIGHT
                "ok" -> KeyEvent.KEYCODE_DPAD_CENTER; "back" -> KeyEvent.KEYCODE_BACK
                else -> return@Callable false
            }
            val time = SystemClock.uptimeMillis()
            val down = KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0)
            val handled = activity.dispatchKeyEvent(down)
            // The up event keeps the down event's downTime, so the two events form one key press.
            val up = KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0)
            activity.dispatchKeyEvent(up)
            // Unhandled arrows move focus directly.
            if (!handled && code in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT) {
                val direction = when (code) {
                    KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                    KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; else -> View.FOCUS_RIGHT
                }
                // If no view has focus, or the search finds no view, nothing moves.
                activity.currentFocus?.focusSearch(direction)?.requestFocus(direction)
            }
            true
        })
        main.post(result)
        // If 800 ms pass or the task throws, the task is cancelled so a queued run never starts,
        // and the key reports false. A run that has already started still finishes.
        return try { result.get(800, TimeUnit.MILLISECONDS) } catch (e: Exception) { result.cancel(false); false }
    }

    // Prefers Ethernet over Wi-Fi and skips VPNs; picks a private IPv4 address.
    internal fun localAddress(context: Context): LinkAddress? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // sortedBy is stable, so Ethernet networks (rank 0) come before Wi-Fi (rank 1), and ties
        // keep their allNetworks order.
        return manager.allNetworks.mapNotNull { network ->
            manager.getNetworkCapabilities(network)?.let { caps ->
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) null
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) 0 to network
                else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 to network
                else null
            }
        }.sortedBy { it.first }
            .asSequence().flatMap { manager.getLinkProperties(it.second)?.linkAddresses.orEmpty() }
            .firstOrNull { (it.address as? Inet4Address)?.isSiteLocalAddress == true && it.prefixLength in 1..32 }
    }

    private fun error(activity: Activity, message: Int) {
        AlertDialog.Builder(activity).setTitle(R.string.phone_remote_title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    override fun onActivityResumed(activity: Activity) { foreground = activity }
    /**
     * The identity check means a late pause from one activity cannot clear another activity that
     * has already resumed.
     */
    override fun onActivityPaused(activity: Activity) { if (foreground === activity) foreground = null }
    override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
