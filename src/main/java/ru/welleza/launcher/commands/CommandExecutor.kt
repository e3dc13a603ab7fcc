/*
 * Carries out one parsed voice command through Android services (AudioManager for volume, mute and
 * media keys, startActivity for screens and apps) and returns an ExecResult built from the ok
 * flag, the reply text from string resources and an optional error code. The caller speaks the
 * reply. The caller gets it through execute, or through openApp when a tile is clicked, and
 * openByName also ends in openApp when one app wins. Most failures (SecurityException, failed
 * launches) are caught and turned into a failed result with a code instead of being thrown.
 */
package ru.welleza.launcher.commands

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DragonAccessibilityService
import ru.welleza.launcher.diag.DiagnosticsActivity
import ru.welleza.launcher.diag.HealthActivity
import ru.welleza.launcher.diag.HealthMonitor
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.launcher.AllAppsActivity
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.launcher.TileSize
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.voice.Speaker

/**
 * Выполняет разобранную команду и говорит, чем ответить. Сам ничего не произносит:
 * [ExecResult.say] озвучивает тот, кто позвал.
 */
class CommandExecutor(
    private val context: Context,
    private val apps: AppsRepository,
    private val speaker: Speaker,
) {
    /**
     * One AudioManager serves the volume, mute and media-key paths alike.
     */
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Открыть приложение (плитка или голос). */
    fun openApp(entry: AppEntry): ExecResult {
        // A phrase still playing is cut off once another app takes the screen.
        speaker.hush()
        // A missing launch intent and a failed start give the same spoken reply; only the error
        // code tells them apart in the log.
        val launch = apps.launchIntent(entry)
            ?: return ExecResult(false, say(R.string.say_no_launch, entry.label), "no_launch_intent")
        return try {
            // The context is not necessarily an Activity, and starting an activity from a
            // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ExecResult(true, say(R.string.say_opening, entry.label))
        } catch (e: Exception) {
            ExecResult(false, say(R.string.say_no_launch, entry.label), "launch_failed")
        }
    }

    /** Выполнить команду; ошибки — в [ExecResult.errorCode] кодами, которые понимает DragonCode. */
    fun execute(command: ParsedCommand): ExecResult = when (command.intent) {
        CommandIntent.VOLUME_UP -> volumeSteps(AudioManager.ADJUST_RAISE, command.number, R.string.say_louder)
        CommandIntent.VOLUME_DOWN -> volumeSteps(AudioManager.ADJUST_LOWER, command.number, R.string.say_quieter)
        CommandIntent.VOLUME_SET -> volumeSet(command.number)
        CommandIntent.MUTE -> mute(true)
        CommandIntent.UNMUTE -> mute(false)
        CommandIntent.PAUSE -> media(KeyEvent.KEYCODE_MEDIA_PAUSE, 1, say(R.string.say_pause))
        CommandIntent.PLAY -> media(KeyEvent.KEYCODE_MEDIA_PLAY, 1, say(R.string.say_play))
        CommandIntent.NEXT -> media(KeyEvent.KEYCODE_MEDIA_NEXT, 1, say(R.string.say_next))
        CommandIntent.PREVIOUS -> media(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1, say(R.string.say_previous))
        // Players seek about 10 s per fast-forward or rewind press, so N seconds is N / 10 presses,
        // rounded up.
        CommandIntent.SEEK_FORWARD -> media(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, (command.number + 9) / 10,
            say(R.string.say_seek_forward, command.number))
        // The same round-up as forward: 25 seconds gives (25 + 9) / 10 = 3 rewind presses, and 0
        // seconds gives 0, which media raises to one press.
        CommandIntent.SEEK_BACK -> media(KeyEvent.KEYCODE_MEDIA_REWIND, (command.number + 9) / 10,
            say(R.string.say_seek_back, command.number))
        CommandIntent.OPEN_SETTINGS -> start(Intent(Settings.ACTION_SETTINGS), R.string.say_settings, "settings_unavailable")
        // A null error code here means a failed start reports the exception's class name as its
        // code.
        CommandIntent.GO_HOME -> start(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            R.string.say_home, null,
        )
        // isBound is checked first, and globalBack also returns false without the service, so both
        // cases report accessibility_off.
        CommandIntent.GO_BACK ->
            if (DragonAccessibilityService.isBound() && DragonAccessibilityService.globalBack()) {
                ExecResult(true, say(R.string.say_back))
            } else {
                ExecResult(false, say(R.string.say_accessibility_off), "accessibility_off")
            }
        CommandIntent.DIAGNOSTICS -> start(Intent(context, DiagnosticsActivity::class.java), R.string.say_diagnostics, null)
        CommandIntent.HEALTH -> health()
        CommandIntent.CHANGE_THEME -> theme(command.target)
        CommandIntent.TILE_SIZE -> {
            // With no target the empty string is looked up, and when no size matches,
            // TileSize.next supplies one; either way the size is saved and reported as success.
            val size = TileSize.bySpoken(command.target.orEmpty()) ?: TileSize.next(context)
            TileSize.save(context, size)
            ExecResult(true, say(R.string.say_tiles, size.title))
        }
        CommandIntent.OPEN_FAVORITES -> start(Intent(context, FavoritesActivity::class.java), R.string.say_favorites, null)
        CommandIntent.OPEN_ALL_APPS -> start(Intent(context, AllAppsActivity::class.java), R.string.say_all_apps, null)
        CommandIntent.HELP -> ExecResult(true, say(R.string.say_help))
        CommandIntent.OPEN_APP -> openByName(command.target.orEmpty())
        // Yes, no and a number mean something only inside the choice dialogue.
        CommandIntent.CONFIRM, CommandIntent.REJECT, CommandIntent.PICK_NUMBER, CommandIntent.UNKNOWN ->
            ExecResult(false, say(R.string.say_unknown), "intent_not_found")
    }

    /** Громче/тише на [steps] шагов системной громкости музыки. */
    private fun volumeSteps(direction: Int, steps: Int, answer: Int): ExecResult = try {
        // The command's number is the step count; zero or a negative number makes no step, yet the
        // result is still ok.
        repeat(steps) { audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI) }
        ExecResult(true, say(answer))
    } catch (e: SecurityException) {
        ExecResult(false, say(R.string.say_volume_denied), "volume_denied")
    }

    /** Громкость музыки в процентах от максимума. */
    private fun volumeSet(percent: Int): ExecResult = try {
        // The maximum step count is read on every call. Integer division truncates, so the +50
        // makes halves round up: 50 % of 25 steps is (1250 + 50) / 100 = 13.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Rounded to the nearest step: 30 % of 15 steps is 4.5, which gives 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, (max * percent + 50) / 100, AudioManager.FLAG_SHOW_UI)
        ExecResult(true, say(R.string.say_volume_set, percent))
    } catch (e: SecurityException) {
        ExecResult(false, say(R.string.say_volume_denied), "volume_denied")
    }

    private fun mute(on: Boolean): ExecResult = try {
        // ADJUST_MUTE and ADJUST_UNMUTE exist from Android 6.0, and older systems fall back to
        // setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                if (on) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
        } else {
            @Suppress("DEPRECATION")
            audio.setStreamMute(AudioManager.STREAM_MUSIC, on)
        }
        ExecResult(true, say(if (on) R.string.say_muted else R.string.say_unmuted))
    } catch (e: SecurityException) {
        ExecResult(false, say(R.string.say_mute_denied), "mute_denied")
    }

    /** Медиаклавиша, нажатая [presses] раз, — её получает играющее приложение. */
    private fun media(keyCode: Int, presses: Int, answer: String): ExecResult {
        // At least one press is always sent, so a seek of 0 seconds still moves once; each press
        // is a DOWN then an UP event with the same timestamps, so the player sees a whole press.
        repeat(presses.coerceAtLeast(1)) {
            val now = SystemClock.uptimeMillis()
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
            audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
        }
        return ExecResult(true, answer)
    }

    /** Открыть экран; не открылся — [errorCode]. */
    private fun start(intent: Intent, answer: Int, errorCode: String?): ExecResult = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        ExecResult(true, say(answer))
    } catch (e: Exception) {
        ExecResult(false, say(R.string.say_cannot_open), errorCode ?: e.javaClass.simpleName)
    }

    /** Вслух — что сейчас не в порядке; есть проблемы — ещё и экран состояния с советами. */
    private fun health(): ExecResult {
        // The scan runs on the calling thread, and when nothing is wrong no screen is opened.
        val issues = HealthMonitor(context).scan()
        if (issues.isEmpty()) return ExecResult(true, say(R.string.say_health_ok))
        // A failed start of the health screen is ignored, so the spoken list of issues is still
        // returned as a success.
        try {
            context.startActivity(Intent(context, HealthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
        // The count covers all issues, but only the first three titles are read out: with 5 issues
        // the reply names 5 and lists three.
        return ExecResult(true, say(R.string.say_health_issues, issues.size,
            issues.take(3).joinToString(". ") { it.code.title }))
    }

    /** Тема по названию или следующая по кругу; главный экран перезапускается в новой теме. */
    private fun theme(spoken: String?): ExecResult {
        // The theme is saved before the restart so that the restarted main screen reads it; the
        // extra marks that restart.
        val theme = spoken?.let { DragonTheme.bySpoken(it) } ?: DragonTheme.next(context)
        DragonTheme.save(context, theme)
        context.startActivity(
            Intent(context, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_RESTARTED_FOR_THEME, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
        return ExecResult(true, say(R.string.say_theme, theme.title))
    }

    /** Ни одного — «не нашёл», одно лучшее — открыть, несколько равных — страница выбора. */
    private fun openByName(spoken: String): ExecResult {
        // Candidates are pairs of app and score, and the first pair's score is taken as the best,
        // so the list order matters.
        val found = apps.findCandidates(spoken)
        if (found.isEmpty()) return ExecResult(false, say(R.string.say_app_not_found, spoken), "app_not_found")
        // Only the apps sharing the best score are offered: "ютуб" opens YouTube at once rather
        // than asking about YouTube Kids as well.
        val best = found.first().second
        val top = found.filter { it.second == best }.map { it.first }
        // One clear winner goes through openApp, which also cuts off any phrase still playing.
        if (top.size == 1) return openApp(top.first())
        // Tied apps go to the choice screen with the spoken phrase; the result stays ok but
        // carries "ambiguous" for the log.
        context.startActivity(ChoiceActivity.intentFor(context, top, spoken))
        return ExecResult(true, say(R.string.say_choose, top.size), "ambiguous")
    }

    /**
     * The resource string is formatted with the given arguments, so the placeholders must match.
     */
    private fun say(res: Int, vararg args: Any): String = context.getString(res, *args)
}
