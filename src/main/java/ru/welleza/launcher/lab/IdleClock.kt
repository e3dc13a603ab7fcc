/*
 * Runs a timer that opens a full-screen idle screen after a delay, plus a chain of settings
 * dialogs. The settings live in the "lab_idle" preferences: an "enabled" flag, "delay_minutes" and
 * the chosen "screen" name. schedule() clears any pending post and, if enabled, posts the open
 * runnable. When it fires and canShow() agrees, it launches IdleClockActivity; otherwise it waits
 * another full delay. Each sub-dialog returns to the main settings list after a choice or a
 * cancel.
 */
package ru.welleza.launcher.lab

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import ru.welleza.launcher.R

internal class IdleClock(private val activity: Activity, private val canShow: () -> Boolean) {
    private val prefs = activity.getSharedPreferences("lab_idle", Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A stored value outside delayOptions falls back to 5. For example, a stored 7 gives 5, so
     * chooseDelay always finds a checked index.
     */
    private fun getDelayMinutes(): Int {
        val value = prefs.getInt("delay_minutes", 5)
        return if (delayOptions.contains(value)) value else 5
    }
    private val delayOptions = listOf(1, 2, 3, 5, 10, 15, 30, 60)

    /**
     * If canShow() refuses when the delay ends, the runnable reschedules itself instead of
     * dropping the timer.
     */
    private val open = Runnable { if (canShow()) preview() else schedule() }

    fun schedule() {
        // Removing first keeps at most one pending post, however often schedule() is called.
        cancel()
        if (prefs.getBoolean("enabled", false))
            // For example, 5 minutes gives 5 * 60000 = 300000 ms.
            handler.postDelayed(open, getDelayMinutes() * 60_000L)
    }

    fun cancel() = handler.removeCallbacks(open)

    fun showSettings() {
        val enabled = prefs.getBoolean("enabled", false)
        // Item positions 0–3 match the when branches below: toggle, screen type, delay, preview.
        // After a toggle the dialog is rebuilt so the enable/disable label flips.
        AlertDialog.Builder(activity).setTitle(R.string.lab_idle_title)
            .setItems(arrayOf(
                activity.getString(if (enabled) R.string.lab_idle_disable else R.string.lab_idle_enable),
                activity.getString(R.string.lab_idle_type, activity.getString(IdleScreen.selected(activity).title)),
                activity.getString(R.string.lab_idle_delay_value, delayLabel(getDelayMinutes())),
                activity.getString(R.string.lab_idle_preview)
            )) { _, item -> when (item) { 0 -> { prefs.edit().putBoolean("enabled", !enabled).apply(); showSettings() }
                1 -> chooseScreen(); 2 -> chooseDelay(); 3 -> preview() } }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun chooseScreen() {
        val options = IdleScreen.entries
        // The enum name is stored and the current choice is checked by its ordinal, so the saved
        // value stays valid if entries are reordered.
        AlertDialog.Builder(activity).setTitle(R.string.lab_idle_title)
            .setSingleChoiceItems(options.map { activity.getString(it.title) }.toTypedArray(), IdleScreen.selected(activity).ordinal) { dialog, item ->
                prefs.edit().putString("screen", options[item].name).apply(); dialog.dismiss(); showSettings()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> showSettings() }.show()
    }

    private fun delayLabel(minutes: Int) =
        activity.getString(R.string.lab_idle_minutes, minutes)

    /**
     * Offers the fixed delay options as a single-choice list.
     */
    private fun chooseDelay() {
        // getDelayMinutes() only returns values from delayOptions, so the checked index is never
        // -1.
        AlertDialog.Builder(activity).setTitle(R.string.lab_idle_delay_title)
            .setSingleChoiceItems(delayOptions.map { delayLabel(it) }.toTypedArray(), delayOptions.indexOf(getDelayMinutes())) { dialog, item ->
                prefs.edit().putInt("delay_minutes", delayOptions[item]).apply()
                dialog.dismiss()
                showSettings()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> showSettings() }
            .show()
    }

    /**
     * Preview starts the activity directly, without checking the enabled flag or canShow().
     */
    private fun preview() { activity.startActivity(Intent(activity, IdleClockActivity::class.java)) }
}
