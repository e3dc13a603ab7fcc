/*
 * Watches system activity-start log lines from a logcat subprocess and turns the matching ones
 * into launcher actions. start runs loop on a daemon thread, and loop restarts logcat with a
 * growing pause after errors. Each line goes through matchedAction, which needs a START from the
 * system uid, every mark of one trigger, and a timestamp no older than the current reader's start.
 * onTrigger debounces, then either opens the voice panel through the accessibility service or
 * starts an activity. running, sinceEpoch and lastFired are shared between the caller's thread and
 * the reader thread.
 */
package ru.welleza.launcher.assist

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.launcher.AppHistory
import ru.welleza.launcher.log.DragonLog

/**
 * Следит за журналом ActivityTaskManager и по системным запускам,
 * вызванным кнопками пульта, выполняет назначенное действие:
 * Избранное, последнее приложение или голосовая панель.
 *
 * Требует доступа к чтению журнала; без него тихо выключается.
 */
class HotkeyLogTrigger(
    private val context: Context,
    private val log: DragonLog = DragonLog(context),
) {
    private var thread: Thread? = null
    /**
     * Kept so stop can destroy the subprocess, which ends the blocking readLine on the reader
     * thread.
     */
    private var process: Process? = null
    /**
     * Written by stop on the caller's thread and read by the reader thread, hence volatile.
     */
    @Volatile private var running = false
    /**
     * Wall-clock seconds at the latest logcat start, so backlog lines that logcat replays do not
     * fire actions again.
     */
    private var sinceEpoch: Double = 0.0
    /**
     * elapsedRealtime in milliseconds of the last accepted trigger.
     */
    private var lastFired = 0L

    fun start() {
        // Repeated calls while running do not spawn a second reader.
        if (running) return
        running = true
        // A daemon thread does not keep the process alive on its own.
        thread = Thread(::loop, "dragon-hotkey-log").apply { isDaemon = true; start() }
    }

    fun stop() {
        // The flag is cleared first, so that when destroy breaks the read, loop returns instead of
        // starting logcat again.
        running = false
        process?.destroy()
        process = null
        thread?.interrupt()
        thread = null
    }

    private fun loop() {
        var failures = 0
        while (running) {
            sinceEpoch = System.currentTimeMillis() / 1000.0
            try {
                // -T 1 starts from the most recent line, -s keeps only ActivityTaskManager at info
                // level, and -v epoch gives the seconds prefix that epochOf parses.
                val proc = Runtime.getRuntime().exec(
                    arrayOf("logcat", "-v", "epoch", "-T", "1", "-s", "ActivityTaskManager:I"),
                )
                process = proc
                log.event("hotkey_reader_start", ok = true)
                BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                    while (running) {
                        val line = reader.readLine() ?: break
                        // Any line read successfully resets the backoff.
                        failures = 0
                        matchedAction(line)?.let(::onTrigger)
                    }
                }
            } catch (e: SecurityException) {
                // Нет доступа к журналу — перехват невозможен, тихо отступаем.
                log.event("hotkey_reader_denied", ok = false, error = "no_read_logs")
                Log.w(TAG, "нет доступа к журналу, перехват кнопки выключен")
                // The reader stays off, but running is false, so a later start can try again.
                running = false
                return
            } catch (e: Exception) {
                failures++
                log.event("hotkey_reader_error", ok = false, error = e.javaClass.simpleName)
            }
            if (!running) return
            try {
                // The pause is 1 s when failures is 0 (the stream ended) or 1, 3 s after three
                // errors in a row, and at most 30 s.
                Thread.sleep(minOf(1000L * maxOf(failures, 1), 30_000L))
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun matchedAction(line: String): KeyAction? {
        // Cheap substring checks run before scanning the triggers.
        if ("START" !in line) return null
        if ("from uid $SYSTEM_UID" !in line) return null
        // The first trigger whose marks all appear in the line wins.
        val trigger = TRIGGERS.firstOrNull { trig -> trig.marks.all { it in line } } ?: return null
        val epoch = epochOf(line) ?: return null
        if (epoch < sinceEpoch) return null
        return trigger.action
    }

    /** Интент последнего запущенного приложения, не считая домашних экранов. */
    private fun lastAppIntent(): Intent? {
        val history = AppHistory(context)
        val home = context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)
            .map { it.activityInfo.packageName }
            .toSet()
        // Passes this package and the home-screen packages to AppHistory.previous. A null result
        // means there is no previous app, and the caller falls back to MainActivity.
        val pkg = history.previous(context.packageName, home) ?: return null
        // The leanback launch intent is preferred, with the regular launcher intent as a fallback.
        return context.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: context.packageManager.getLaunchIntentForPackage(pkg)
    }

    /** Время события из строки logcat формата `-v epoch`: "1715682200.585   890   927 …". */
    private fun epochOf(line: String): Double? =
        line.trimStart().substringBefore(' ').toDoubleOrNull()

    private fun onTrigger(action: KeyAction) {
        val now = SystemClock.elapsedRealtime()
        // For example, a trigger at 10 000 ms followed by one at 11 500 ms: the gap is 1 500,
        // which is under 2 000, so the second is ignored.
        if (now - lastFired < DEBOUNCE_MS) return
        // This is set before acting, so a failed attempt still blocks repeats for DEBOUNCE_MS.
        lastFired = now
        try {
            // Голос открывается панелью через службу специальных возможностей,
            // а не запуском Activity.
            if (action == KeyAction.Voice) {
                if (DragonAccessibilityService.openVoicePanel()) {
                    log.event("hotkey_trigger_voice", ok = true)
                    // Закрываем приложение поиска, запущенное той же кнопкой.
                    hideSearchWindow()
                } else {
                    log.event("hotkey_trigger_failed", ok = false, error = "no_service")
                }
                return
            }
            val intent = when (action) {
                KeyAction.Favorites -> Intent(context, FavoritesActivity::class.java)
                KeyAction.LastApp -> lastAppIntent() ?: Intent(context, MainActivity::class.java)
                else -> return  // голос уже обработан выше, других действий у триггеров нет
            }
            // NEW_TASK is needed to start an activity from a non-activity context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            // The event name comes from describe, for example hotkey_trigger_favorites or
            // hotkey_trigger_last.
            log.event("hotkey_trigger_${action.describe()}", ok = true)
            if (action == KeyAction.Voice) hideSearchWindow()
        } catch (e: Exception) {
            log.event("hotkey_trigger_failed", ok = false, error = e.javaClass.simpleName)
        }
    }

    /** С задержкой завершает фоновый процесс приложения поиска. */
    private fun hideSearchWindow() {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // The kill runs 900 ms later on the main thread. The outer try only covers the
            // scheduling, so the runnable catches its own errors.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    am?.killBackgroundProcesses(SEARCH_PACKAGE)
                } catch (e: Exception) {
                    log.event("hide_search_failed", ok = false, error = e.javaClass.simpleName)
                }
            }, HIDE_SEARCH_DELAY_MS)
        } catch (e: Exception) {
            log.event("hide_search_failed", ok = false, error = e.javaClass.simpleName)
        }
    }

    companion object {
        private const val TAG = "DragonHotkey"
        private const val DEBOUNCE_MS = 2_000L
        /**
         * Matches the "from uid 1000" text, which marks launches made by the Android system uid.
         */
        private const val SYSTEM_UID = 1000
        private const val SEARCH_PACKAGE = "com.google.android.katniss"
        private const val HIDE_SEARCH_DELAY_MS = 900L

        /**
         * Метки в строке журнала, по которым узнаются запуски от кнопок
         * пульта; для совпадения нужны все метки триггера.
         */
        private val TRIGGERS = listOf(
            Trigger(listOf("com.qstar.application/.ui.MainActivity"), KeyAction.Favorites),
            Trigger(
                listOf("com.gsgroup.tricoloronline/com.gsgroup.feature.connection.CheckConnectionActivity"),
                KeyAction.LastApp,
            ),
            Trigger(
                listOf(
                    "android.speech.action.WEB_SEARCH",
                    "$SEARCH_PACKAGE/com.google.android.apps.tvsearch.app.launch.trampoline.SearchActivityTrampoline",
                ),
                KeyAction.Voice,
            ),
        )
    }
}
