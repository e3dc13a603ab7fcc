package ru.welleza.launcher.service

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.widget.ListView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import ru.welleza.launcher.R

/** Shared steps of the service-menu tests: rows, dialogs, background work and install sessions. */
object ServiceKit {
    const val ABOUT = 0; const val UPDATE = 1; const val HOME = 4; const val AUTOSTART = 5
    const val SAVE = 6; const val CHECK = 7; const val RESTORE = 8

    /** Runs posted work until [cond] holds; background threads get up to ten seconds. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun click(activity: Activity, row: Int) {
        val list = activity.findViewById<ListView>(R.id.serviceList)
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        ShadowLooper.idleMainLooper()
    }

    fun about(activity: Activity, row: Int): String {
        val list = activity.findViewById<ListView>(R.id.serviceList)
        return list.adapter.getView(row, null, list).findViewById<TextView>(R.id.serviceAbout).text.toString()
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    fun message(d: AlertDialog? = dialog()): String = d?.let { shadowOf(it).message?.toString() } ?: ""

    fun press(button: Int, d: AlertDialog? = dialog()) {
        d!!.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Answers a committed session the way the system does: through its status IntentSender. */
    fun finishSession(id: Int, status: Int, pkg: String? = null) {
        val app = RuntimeEnvironment.getApplication()
        val session = app.packageManager.packageInstaller.openSession(id)
        val sender = ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
        val fill = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        if (pkg != null) fill.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg)
        sender.sendIntent(app, 0, fill, null, null)
        ShadowLooper.idleMainLooper()
    }
}

/**
 * A session that waits for [ServiceKit.finishSession], as the system's does until the install ends;
 * Robolectric's own answers at once, with no status.
 */
@Implements(PackageInstaller.Session::class)
class WaitingSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) = ReflectionHelpers.setField(this, "statusReceiver", statusReceiver)
}
