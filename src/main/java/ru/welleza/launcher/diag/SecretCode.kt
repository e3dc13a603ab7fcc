/*
 * Watches remote key presses for the D-pad sequence left, left, right, right followed by OK, and
 * opens the diagnostics screen when it completes. onKey feeds each key-down into a shared Matcher,
 * resetting progress when more than WINDOW_MS passes between presses, and shows a hint once the
 * four arrows are in. State lives in this singleton (matcher step, last press time, swallow flag),
 * so reset clears all three together.
 */
package ru.welleza.launcher.diag

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.Toast
import ru.welleza.launcher.R
import ru.welleza.launcher.log.DragonLog

object SecretCode {

    // Left, left, right, right, then OK opens diagnostics.
    private val SEQ = intArrayOf(
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_RIGHT
    )

    private const val WINDOW_MS = 700L

    private val matcher = Matcher()
    private var lastAt = 0L
    private var swallowUp = false

    fun onKey(context: Context, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            // After a match the OK key-down was consumed, so its key-up is reported as consumed
            // once too, and then the flag clears.
            if (swallowUp && isOk(event.keyCode)) {
                swallowUp = false
                return true
            }
            return false
        }

        val now = SystemClock.uptimeMillis()
        // lastAt is updated on every key-down, auto-repeats included; right after reset lastAt is
        // 0, so the next press normally falls outside the window and the matcher starts from step
        // 0.
        val inWindow = now - lastAt <= WINDOW_MS
        lastAt = now

        val matched = matcher.feed(event.keyCode, event.repeatCount > 0, inWindow)
        if (matched) {
            swallowUp = true
            open(context)
            return true
        }

        // True while the four arrows have been entered and OK has not yet come, including on
        // auto-repeats of the last arrow, so the hint can show more than once.
        if (matcher.awaitingOk()) {
            Toast.makeText(context, R.string.secret_code_hint, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    fun reset() {
        matcher.reset()
        lastAt = 0
        swallowUp = false
    }

    private fun open(context: Context) {
        try {
            DragonLog(context).event("secret_code", true, "diagnostics")
        } catch (_: Exception) {
        }
        try {
            context.startActivity(
                Intent(context, DiagnosticsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (_: Exception) {
            Toast.makeText(context, R.string.secret_code_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun isOk(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

    class Matcher {
        var step = 0
            private set

        /**
         * Auto-repeats leave step unchanged. Example: LEFT, LEFT, LEFT leaves step at 1, because
         * the third LEFT does not match RIGHT at step 2 but does match the first key; an OK that
         * arrives before step 4 resets step to 0.
         */
        fun feed(keyCode: Int, repeat: Boolean = false, withinWindow: Boolean = true): Boolean {
            if (repeat) return false
            if (!withinWindow) step = 0

            if (step == SEQ.size) {
                return if (isOk(keyCode)) {
                    step = 0
                    true
                } else {
                    // A wrong key after the four arrows restarts at 1 if it is LEFT, otherwise at
                    // 0.
                    step = if (keyCode == SEQ[0]) 1 else 0
                    false
                }
            }

            step = when {
                keyCode == SEQ[step] -> step + 1
                keyCode == SEQ[0] -> 1
                else -> 0
            }
            return false
        }

        fun awaitingOk(): Boolean = step == SEQ.size

        fun reset() {
            step = 0
        }
    }
}
