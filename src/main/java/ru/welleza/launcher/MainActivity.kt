/*
 * Runs the launcher's home screen. It builds the tile grid from the app repository, keeps the
 * clock, network, mute and health indicators current, and drives a voice assistant whose state
 * changes slide a status bar in and out. onCreate wires the views, the engine objects and the
 * listeners once; onResume and onPause then start and stop the clock tick and the volume receiver,
 * stop listening, and set the shared on-screen flag. Remote keys are caught before the grid:
 * holding OK starts listening, holding Back leaves for another home app, and a short Back returns
 * to the first tile. Every timer runs on one main-looper handler, so a Runnable can be removed and
 * posted again to restart its countdown.
 */
package ru.welleza.launcher

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import ru.welleza.launcher.assist.VoiceMode
import ru.welleza.launcher.assistant.AssistantController
import ru.welleza.launcher.assistant.AssistantState
import ru.welleza.launcher.assistant.VoskModelInstaller
import ru.welleza.launcher.commands.CommandExecutor
import ru.welleza.launcher.commands.CommandRegistry
import ru.welleza.launcher.diag.DiagnosticsActivity
import ru.welleza.launcher.diag.DragonCode
import ru.welleza.launcher.diag.HealthActivity
import ru.welleza.launcher.diag.HealthMonitor
import ru.welleza.launcher.favorites.Favorites
import ru.welleza.launcher.favorites.FavoritesActivity
import ru.welleza.launcher.keys.RemoteSetupActivity
import ru.welleza.launcher.launcher.AllAppsActivity
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.launcher.HiddenApps
import ru.welleza.launcher.launcher.HomeAdapter
import ru.welleza.launcher.launcher.HomeItem
import ru.welleza.launcher.launcher.HomeRow
import ru.welleza.launcher.launcher.TileSize
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.profile.DragonProfile
import ru.welleza.launcher.service.ServiceActivity
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.theme.ThemePickerActivity
import ru.welleza.launcher.theme.Wallpaper
import ru.welleza.launcher.theme.colorOf
import ru.welleza.launcher.update.UpdateChecker
import ru.welleza.launcher.voice.Speaker
import ru.welleza.launcher.voice.VoiceLevelView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Главный экран лаунчера: плитки приложений, часы, значки состояния
 * и полоса голосового ассистента.
 */
class MainActivity : Activity() {

    // UI
    private lateinit var grid: GridView
    private lateinit var statusText: TextView
    private lateinit var clockText: TextView
    private lateinit var dateText: TextView
    private lateinit var hintText: TextView

    // Движок
    private lateinit var log: DragonLog
    private lateinit var apps: AppsRepository
    private lateinit var speaker: Speaker
    private lateinit var executor: CommandExecutor
    private lateinit var registry: CommandRegistry
    private lateinit var assistant: AssistantController
    private lateinit var homeRow: HomeRow

    /**
     * One main-thread handler for the clock tick, the OK-hold timer, delayed listening and the
     * bar-hide timer, so removeCallbacks on it cancels any of them.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Refreshes the clock and network icon, then posts itself again, so it repeats every 30 s
     * until onPause removes it from uiHandler.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            updateClock()
            updateNetMark()
            // Reposting from inside run keeps one pending tick at a time, as long as onResume
            // posts it once per visible period.
            uiHandler.postDelayed(this, 30_000L)
        }
    }

    private lateinit var healthBadge: ImageButton
    private lateinit var health: HealthMonitor
    private lateinit var assistantBar: View
    private lateinit var voiceLevel: VoiceLevelView

    /** Метка «без звука»: обновляется по системным broadcast'ам громкости и при каждом показе экрана. */
    private lateinit var muteMark: TextView
    /**
     * Tracks whether soundWatch is registered, so onResume does not register it twice and onPause
     * only unregisters what was registered.
     */
    private var soundWatchOn = false
    /**
     * Any volume or mute broadcast only triggers a fresh read of the audio state; the intent
     * contents are ignored.
     */
    private val soundWatch = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            updateMuteMark()
        }
    }

    /**
     * One-time setup: theme, layout, background jobs, view lookups, engine objects, listeners, and
     * then an optional delayed start of listening.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Выбранную тему применяем ДО setContentView.
        DragonTheme.apply(this)
        // super.onCreate runs after DragonTheme.apply so the chosen theme is already set when the
        // layout is inflated.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Установка модели Vosk в фоне, если голос включён.
        if (VoiceMode.enabled(this)) {
            // Runs on its own thread with its own log instance, so the model install does not
            // block the UI; it only starts when voice mode is on at creation.
            Thread { VoskModelInstaller.install(applicationContext, DragonLog(applicationContext)) }.start()
        }

        // Проверка обновлений в фоновом потоке, если подошёл срок.
        Thread {
            try {
                // Any exception from the due check or the check is swallowed, so a failed update
                // check cannot crash the launcher.
                val checker = UpdateChecker(applicationContext, DragonLog(applicationContext))
                if (checker.due()) checker.check()
            } catch (_: Exception) {
            }
        }.start()

        grid = findViewById(R.id.appsGrid)
        statusText = findViewById(R.id.assistantStatus)
        clockText = findViewById(R.id.clock)
        dateText = findViewById(R.id.date)
        hintText = findViewById(R.id.hint)
        assistantBar = findViewById(R.id.assistantBar)
        voiceLevel = findViewById(R.id.voiceLevel)
        // Цвет полосы голоса — акцент выбранной темы.
        val accentTv = TypedValue()
        // With resolveRefs true, the attribute is either a resource reference (resourceId set) or
        // a raw colour stored directly in data.
        theme.resolveAttribute(R.attr.dragonAccent, accentTv, true)
        // Uses the referenced colour resource when there is one and the raw data otherwise. The
        // bar itself is pushed below the edge in a post, because its height is only known after
        // layout.
        voiceLevel.setColor(
            if (accentTv.resourceId != 0) colorOf(accentTv.resourceId)
            else accentTv.data,
        )
        // Полоса по умолчанию спрятана за нижним краем.
        assistantBar.post { assistantBar.translationY = assistantBar.height.toFloat() }

        // Движок.
        log = DragonLog(this)
        apps = AppsRepository(this)
        speaker = Speaker(this)
        executor = CommandExecutor(this, apps, speaker)
        registry = CommandRegistry()
        // The three lambdas send state changes, recognised text and the input level back into this
        // activity; the first two go through runOnUiThread here.
        assistant = AssistantController(
            this,
            registry,
            executor,
            speaker,
            log,
            { state, detail -> onAssistantState(state, detail) },
            { text -> onHeard(text) },
            { rms -> voiceLevel.onRms(rms) },
        )

        // Сетка плиток домашнего экрана (см. HomeAdapter/HomeRow).
        val favorites = Favorites(this, apps)
        // HomeRow supplies both lists shown in the grid: the main-screen items and the recently
        // opened ones.
        homeRow = HomeRow(this, apps, favorites)
        // The column count comes from the tile size setting; onResume compares it again so a
        // change in settings takes effect.
        grid.numColumns = TileSize.current(this).columns
        // The adapter takes both lists; later refreshes call replace on this same adapter instead
        // of creating a new one.
        grid.adapter = HomeAdapter(this, homeRow.mainScreen(), homeRow.recentlyOpened())
        // The when covers every HomeItem case: app and resume tiles open their entry, the fixed
        // tiles each start their own screen.
        grid.setOnItemClickListener { _, _, position, _ ->
            when (val item = (grid.adapter as HomeAdapter).getItem(position)) {
                is HomeItem.App -> openEntry(item.entry)
                is HomeItem.Resume -> openEntry(item.entry)
                HomeItem.AllApps -> startActivity(Intent(this, AllAppsActivity::class.java))
                HomeItem.Favorites -> startActivity(Intent(this, FavoritesActivity::class.java))
                HomeItem.Service -> startActivity(Intent(this, ServiceActivity::class.java))
                HomeItem.Remote -> startActivity(Intent(this, RemoteSetupActivity::class.java))
            }
        }
        // Only app and resume tiles have a menu; for other tiles it returns false, so the long
        // press is not consumed.
        grid.setOnItemLongClickListener { _, _, position, _ ->
            val entry = when (val item = (grid.adapter as HomeAdapter).getItem(position)) {
                is HomeItem.App -> item.entry
                is HomeItem.Resume -> item.entry
                else -> return@setOnItemLongClickListener false
            }
            // Returning true marks the long press as handled, so no normal click follows it.
            tileMenu(entry)
            true
        }

        // Кнопка микрофона — начать слушать.
        findViewById<View>(R.id.micButton).setOnClickListener {
            // Goes through startListening, so a missing microphone permission is reported instead
            // of starting the assistant.
            startListening()
        }

        // Бейдж проблем — тап открывает экран состояния.
        healthBadge = findViewById(R.id.healthBadge)
        muteMark = findViewById(R.id.muteMark)
        // The monitor is asked for its level in updateHealthBadge on every resume, not on a timer.
        health = HealthMonitor(this)
        healthBadge.setOnClickListener {
            startActivity(Intent(this, HealthActivity::class.java))
        }

        findViewById<View>(R.id.themeButton).setOnClickListener {
            startActivity(Intent(this, ThemePickerActivity::class.java))
        }

        // Подпись бренда внизу — открывает сайт во внешнем браузере.
        findViewById<View>(R.id.brandSite).setOnClickListener {
            // The address is a string resource, so it can change without touching this code.
            val site = getString(R.string.brand_site_url)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site)))
                // The event is logged as success once startActivity returns without throwing.
                log.event("site_opened", true, site)
            } catch (e: Exception) {
                // Only the exception class name is logged; the toast covers the case where no app
                // can handle the link.
                log.event("site_opened", false, e.javaClass.simpleName)
                Toast.makeText(this, R.string.brand_site_no_browser, Toast.LENGTH_LONG).show()
            }
        }
        // Часы — вход в диагностику.
        clockText.setOnClickListener {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }
        // Makes the clock reachable with the D-pad, so the diagnostics entry works from a remote
        // as well as by touch.
        clockText.isFocusable = true
        // The wallpaper is applied to the whole window's decor view, behind every other view.
        Wallpaper.applyTo(this, window.decorView)
        // Sets the microphone button and hint for the current voice setting; onResume repeats this
        // so a changed setting shows on return.
        applyVoiceMode()
        // Asked at start so the first voice command does not have to wait for the permission
        // dialog.
        requestMicPermissionIfNeeded()

        // Logged on each onCreate, including recreation after a theme change.
        log.event("launcher_start", true)

        // Запуск с просьбой сразу начать слушать.
        intent?.let {
            // The delay gives the screen time to finish its first layout before the assistant and
            // its bar start.
            if (it.getBooleanExtra(EXTRA_START_LISTENING, false)) {
                uiHandler.postDelayed({ startListening() }, LISTEN_START_DELAY_MS)
            }
        }
    }

    /**
     * Handles new intents while the activity already exists: a theme restart rebuilds the screen,
     * and a listening request starts the voice input.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // После смены темы — пересоздаём экран.
        if (intent?.getBooleanExtra(EXTRA_RESTARTED_FOR_THEME, false) == true) {
            // Stores the new intent as the activity's current one before recreating, and return
            // skips the listening check for this call.
            setIntent(intent)
            recreate()
            return
        }
        // Same delayed start as in onCreate, for an activity that was already running.
        if (intent?.getBooleanExtra(EXTRA_START_LISTENING, false) == true) {
            uiHandler.postDelayed({ startListening() }, LISTEN_START_DELAY_MS)
        }
    }

    /**
     * Один раз для кода версии проверяет, включена ли служба специальных возможностей.
     * Если нет — пишет событие в лог и предлагает открыть настройки.
     */
    private fun warnIfServiceLostAfterUpdate() {
        // Every step is inside try, so a failure in preferences, the profile or the dialog leaves
        // the home screen working.
        try {
            // A separate preferences file holds just the last version code that was checked.
            val prefs = getSharedPreferences("dragon_update_watch", MODE_PRIVATE)
            val currentCode = BuildConfig.VERSION_CODE                              // код версии, для которой проверяем
            // Example: after code 42 is stored, every later resume on code 42 returns here; after
            // an update to 43 the check runs once more.
            if (prefs.getInt("warned_for_code", -1) == currentCode) return          // уже проверяли
            // Enabled service: the code is recorded and no dialog is shown.
            if (DragonProfile(this).accessibilityEnabled()) {
                // Служба включена — только запоминаем, без диалога.
                prefs.edit().putInt("warned_for_code", currentCode).apply()
                return
            }
            // The code is saved before the dialog appears, so the warning shows at most once per
            // version even if the user dismisses it.
            prefs.edit().putInt("warned_for_code", currentCode).apply()
            // The version code goes into the event so it can be matched with the update that
            // caused it.
            log.event("service_lost_after_update", false, "code=$currentCode")
            // The positive button opens the system accessibility settings; the negative button
            // just closes the dialog.
            AlertDialog.Builder(this)
                .setTitle(R.string.service_lost_title)
                .setMessage(R.string.service_lost_explain)
                .setPositiveButton(R.string.service_lost_go) { _, _ ->
                    try {
                        // Opens the system accessibility settings list through the standard
                        // Settings action.
                        startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    } catch (e: Exception) {
                        // Failure to open settings is logged by exception class only.
                        log.event("service_lost_settings", false, e.javaClass.simpleName)
                    }
                }
                .setNegativeButton(R.string.service_lost_later, null)
                .show()
        } catch (e: Exception) {
            // Молча пропускаем, не роняем лаунчер.
        }
    }

    /**
     * Runs on every return to the home screen and refreshes everything that may have changed while
     * another screen was open.
     */
    override fun onResume() {
        super.onResume()
        // Read by isOnScreen from other classes; it is cleared in onPause.
        naEkrane = true
        // Starts the clock loop at once, so the time is current before the first 30 s delay.
        uiHandler.post(clockTick)
        // Cheap after the first run for a version, because it returns early on the stored code.
        warnIfServiceLostAfterUpdate()
        // Called on every resume.
        KeepAliveService.start(this)
        // numColumns is only set when it differs, and then the adapter gets fresh lists, because
        // pins, hidden apps and recent launches may have changed.
        val current = TileSize.current(this).columns
        if (grid.numColumns != current) grid.numColumns = current
        (grid.adapter as HomeAdapter).replace(homeRow.mainScreen(), homeRow.recentlyOpened())
        // Called again in case voice mode was changed in another screen.
        applyVoiceMode()
        // Новый заход на главный — сбрасываем удержание «Назад».
        backPressStartedHere = false
        backExitFired = false
        // The badge, mute and network marks are all read again because they are not updated while
        // the screen is paused.
        updateHealthBadge()
        updateMuteMark()
        updateNetMark()
        // Слежение за громкостью по системным broadcast'ам.
        if (!soundWatchOn) {
            // registerReceiver failures are ignored and the flag stays false, so the next resume
            // tries again.
            try {
                // These action strings are used as literal text; every action in the filter leads
                // to the same updateMuteMark call.
                val f = IntentFilter().apply {
                    addAction("android.media.VOLUME_CHANGED_ACTION")
                    addAction("android.media.STREAM_MUTE_CHANGED_ACTION")
                    addAction("android.media.MASTER_MUTE_CHANGED_ACTION")
                }
                // Registered only while the screen is visible; onPause unregisters it.
                registerReceiver(soundWatch, f)
                soundWatchOn = true
            } catch (_: Exception) {}
        }
        // Фокус на сетку; если ничего не выбрано — первая плитка.
        grid.requestFocus()
        // Gives the remote a visible starting tile when nothing is selected yet and the grid is
        // not empty.
        if (grid.selectedItemPosition == GridView.INVALID_POSITION && grid.count > 0) {
            grid.setSelection(0)
        }
    }

    /**
     * Stops everything that onResume started: the on-screen flag, the clock loop, the volume
     * receiver and listening.
     */
    override fun onPause() {
        naEkrane = false
        // Removing clockTick stops the self-reposting loop, since its next post is the one being
        // removed.
        uiHandler.removeCallbacks(clockTick)
        if (soundWatchOn) {
            // Unregister errors are ignored; the flag is reset either way so the next resume
            // registers again.
            try { unregisterReceiver(soundWatch) } catch (_: Exception) {}
            soundWatchOn = false
        }
        // Listening stops when the home screen is left, so the microphone is not kept open behind
        // another app.
        assistant.stopListening()
        super.onPause()
    }

    /**
     * Frees the assistant and the speaker before the base class tears the activity down.
     */
    override fun onDestroy() {
        assistant.release()
        speaker.release()
        super.onDestroy()
    }

    // «Назад» обрабатывается в onKeyDown/onKeyUp.
    override fun onBackPressed() {}

    // Удержание «Назад» → выход в штатный лаунчер.
    private var backPressStartedHere = false
    /**
     * Set once the hold has opened another launcher, so repeats in the same press do not launch it
     * again and onKeyUp skips the short-press action.
     */
    private var backExitFired = false

    // Удержание «ОК/Enter» → начать слушать.
    private var okVoiceFired = false
    /**
     * Fires only if OK stays down for OK_HOLD_VOICE_MS; the flag it sets makes dispatchKeyEvent
     * consume the rest of that press.
     */
    private val okHoldRunnable = Runnable {
        okVoiceFired = true
        startListening()
    }

    // Удержание ОК отслеживается здесь, до обработки клавиши плитками; пока голос запущен удержанием,
    // события ОК гасятся, чтобы не открыть выбранную плитку.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only OK and Enter are handled here; other keys go straight to the normal dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    // Only the first down event of a press starts the timer, so key repeats while
                    // OK is held do not restart the countdown.
                    if (event.repeatCount == 0 && !okVoiceFired) {
                        // Removing any earlier pending runnable first keeps just one hold timer
                        // active.
                        uiHandler.removeCallbacks(okHoldRunnable)
                        uiHandler.postDelayed(okHoldRunnable, OK_HOLD_VOICE_MS)
                    }
                    // After the hold has fired, the remaining down repeats are consumed. The first
                    // down still goes to super, so the tile sees the press but not its release.
                    if (okVoiceFired) return true
                }
                KeyEvent.ACTION_UP -> {
                    // Releasing OK before 800 ms cancels the timer, and the key up goes on as a
                    // normal tile click.
                    uiHandler.removeCallbacks(okHoldRunnable)
                    // A release that ends a voice hold is consumed and clears the flag, so the
                    // next press starts fresh.
                    if (okVoiceFired) {
                        okVoiceFired = false
                        return true
                    }
                }
            }
        }
        // All other events use the normal dispatch, which leads to onKeyDown and onKeyUp below.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back is always consumed here. The search, voice-assist, red and assist keys start listening.
     * Any other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Кнопки поиска/ассистента на пульте — начать слушать.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Marks that this press began on this screen, so a Back held down elsewhere cannot
                // count toward the exit.
                if (event != null && event.repeatCount == 0) backPressStartedHere = true
                // Held time is measured from the first down event. Example: a repeat at 3600 ms
                // after downTime passes 3500 and fires once; one at 3000 ms does not.
                if (event != null && event.repeatCount > 0 && backPressStartedHere && !backExitFired
                    && event.eventTime - event.downTime >= BACK_HOLD_EXIT_MS) {
                    // Set before launching, so later repeats of the same hold cannot launch again.
                    backExitFired = true
                    openStockLauncher() // долгое «Назад» = выход в штатный лаунчер
                }
                // Returning true for every Back event keeps the default Back handling from running
                // on this screen.
                return true
            }
            // Each of these keys starts listening through the same permission check as the
            // microphone button.
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_VOICE_ASSIST,
            KeyEvent.KEYCODE_PROG_RED,
            KeyEvent.KEYCODE_ASSIST -> {
                startListening(); return true
            }
        }
        // Keys not handled above get the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Release of Back decides between the short action and nothing, based on whether the long-hold
     * exit already fired during this press.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The flag is copied before both flags are reset, so the decision uses the state of
            // this press.
            val exitedToStock = backExitFired
            backExitFired = false
            backPressStartedHere = false
            // A short press moves to the first tile; a press that already exited does nothing more
            // on release.
            if (!exitedToStock) backToFavorites() // короткое «Назад» → к первой плитке
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /** Короткое «Назад»: возвращает выбор и фокус на первую плитку. */
    private fun backToFavorites() {
        // Errors while moving focus are ignored, so Back does nothing rather than failing.
        try {
            // With no child views (an empty grid) there is nothing to focus, so it returns.
            val first = grid.getChildAt(0) ?: return
            // Selection and focus are only moved when they are not already on the first child.
            if (grid.selectedItemPosition > 0 || !first.hasFocus()) {
                grid.setSelection(0)
                first.requestFocus()
            }
        } catch (_: Exception) {
        }
    }

    /** Долгое «Назад»: переход в штатный лаунчер (предпочтительно Grape, иначе первый найденный). */
    private fun openStockLauncher() {
        // Lists every home-category activity and drops this launcher, so it cannot reopen itself.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val candidates = packageManager.queryIntentActivities(home, 0)
            .filter { it.activityInfo.packageName != packageName }
        // Picks one preferred package when it is installed, otherwise the first candidate; with no
        // other launcher it returns without logging.
        val info = candidates.firstOrNull { it.activityInfo.packageName == "com.android.grapelauncher" }
            ?: candidates.firstOrNull() ?: return
        startActivity(
            Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // Logged only after startActivity returns without throwing.
        log.event("stock_launcher_exit", true)
    }

    // ── Голос ────────────────────────────────────────────────────────────────

    private fun startListening() {
        // Without the permission it asks for it and shows a status text instead of starting the
        // assistant.
        if (!hasMicPermission()) {
            requestMicPermissionIfNeeded()
            statusText.text = getString(R.string.status_no_permission)
            return
        }
        // State changes then come back through onAssistantState.
        assistant.startListening()
    }

    /**
     * Метка «без звука»: громкость STREAM_MUSIC равна нулю или поток заглушён (API 23+).
     * При ошибке считаем, что звук есть.
     */
    private fun updateMuteMark() {
        // Muted means the music stream volume is 0, or on API 23 and later the stream is flagged
        // as muted while its volume is above 0.
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val muted = try {
            // Zero volume counts as muted on every API level, before the mute flag is checked.
            if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                true
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // isStreamMute needs API 23, hence the version check; older devices only use the
                // volume test.
                audio.isStreamMute(AudioManager.STREAM_MUSIC)
            } else {
                false
            }
        } catch (_: Exception) { false }
        // Both mute views are shown or hidden together, so they always agree.
        muteMark.visibility = if (muted) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.soundMark).visibility =
            if (muted) View.VISIBLE else View.GONE
    }

    /**
     * Иконка сети: нет сети, сеть без проверенного выхода в интернет, интернет есть.
     * При ошибке — «нет сети».
     */
    private fun updateNetMark() {
        // The result is a drawable id; any exception picks the offline icon.
        val res = try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // No active network, or no capabilities for it, gives the offline icon.
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                when {
                    caps == null -> R.drawable.ic_net_off
                    // VALIDATED means the system confirmed internet access; a network without it
                    // gets the local-only icon.
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> R.drawable.ic_net_ok
                    else -> R.drawable.ic_net_local
                }
            } else {
                // Before API 23 only connected or not is known, so the local-only icon is never
                // shown there.
                @Suppress("DEPRECATION")
                val active = cm.activeNetworkInfo
                if (active != null && active.isConnected) R.drawable.ic_net_ok
                else R.drawable.ic_net_off
            }
        } catch (_: Exception) {
            R.drawable.ic_net_off
        }
        // Called from the 30 s clock tick and from onResume, so the icon lags changes by at most
        // one tick while visible.
        findViewById<ImageView>(R.id.netMark).setImageResource(res)
    }

    /** Кнопка микрофона и подсказка — в зависимости от того, включён ли голос. */
    private fun applyVoiceMode() {
        // Read fresh on every call, so a setting changed elsewhere shows on the next resume.
        val voice = VoiceMode.enabled(this)
        findViewById<View>(R.id.micButton).visibility = if (voice) View.VISIBLE else View.GONE
        // Two different idle hints, depending on whether voice is available.
        hintText.text = getString(if (voice) R.string.hint_idle else R.string.hint_idle_no_voice)
    }

    /** Меню плитки: закрепить/открепить и скрыть приложение. */
    private fun tileMenu(entry: AppEntry) {
        // A fresh Favorites is built for each menu, so the pin state is read at the moment of the
        // long press.
        val favorites = Favorites(this, apps)
        // The state is read before toggling, so the toast below describes the action just taken.
        val pinned = favorites.isPinned(entry.packageName)
        // The item order fixes the indices checked in the click handler: 0 is pin or unpin, 1 is
        // hide.
        val items = arrayOf(
            getString(if (pinned) R.string.tile_unpin else R.string.tile_pin),
            getString(R.string.tile_hide),
        )
        AlertDialog.Builder(this)
            .setTitle(entry.label)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        // Toggle: a pinned app is unpinned, an unpinned one is pinned.
                        favorites.togglePin(entry.packageName)
                        Toast.makeText(
                            this,
                            getString(if (pinned) R.string.tile_unpinned else R.string.tile_pinned, entry.label),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    1 -> {
                        // The app is hidden by package name; afterwards the grid is refilled so
                        // the tile disappears.
                        HiddenApps(this).hide(entry.packageName)
                        Toast.makeText(this, getString(R.string.tile_hidden, entry.label), Toast.LENGTH_SHORT).show()
                    }
                }
                (grid.adapter as HomeAdapter).replace(homeRow.mainScreen(), homeRow.recentlyOpened())
            }
            .show()
    }

    /** Открыть приложение и отметить запуск в недавних и избранном. */
    private fun openEntry(entry: AppEntry) {
        // Records the launch for the recent list and the favorites before opening, so both are
        // updated even if opening fails.
        homeRow.noteOpened(entry.packageName)
        Favorites(this, apps).noteLaunch(entry.packageName)
        // The executor does the actual launch.
        executor.openApp(entry)
    }

    // ── Лампочка проблем ─────────────────────────────────────────────────────

    /**
     * Бейдж проблем: цветная точка по уровню. Нет проблем — бейдж скрыт.
     */
    private val MIC_IDLE_ALPHA = 0.85f
    /**
     * A null level means no problems, and the badge is hidden.
     */
    private fun updateHealthBadge() {
        val level = health.badgeLevel()
        if (level == null) {
            healthBadge.visibility = View.GONE
            return
        }
        val color = when (level) {
            // Each level maps to one fixed opaque colour, so the dot shows the level at a glance.
            DragonCode.Level.ERROR -> 0xFFFF4D4D.toInt()
            DragonCode.Level.WARNING -> 0xFFFFB020.toInt()
            DragonCode.Level.INFO -> 0xFF4CAF50.toInt()
        }
        // The dot is an 18 by 18 pixel oval built in code, so no drawable resource is needed.
        val dot = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            setSize(18, 18)
        }
        healthBadge.setImageDrawable(dot)
        // Made visible only after the new dot is set, so the old colour never shows.
        healthBadge.visibility = View.VISIBLE
    }

    // ── Полоса ассистента ────────────────────────────────────────────────────

    private val hideBarRunnable = Runnable { hideAssistantBar() }

    /** Показать полосу ассистента — выезжает снизу. */
    private fun showAssistantBar() {
        // Cancels a pending hide, so a new state cannot be hidden by the timer of the previous
        // result.
        uiHandler.removeCallbacks(hideBarRunnable)
        // From a hidden bar, position and alpha are reset first so the slide starts below the
        // edge, fully transparent.
        if (assistantBar.visibility != View.VISIBLE) {
            assistantBar.visibility = View.VISIBLE
            assistantBar.translationY = assistantBar.height.toFloat()
            assistantBar.alpha = 0f
        }
        // Animates to its resting place; an already visible bar simply settles there.
        assistantBar.animate().translationY(0f).alpha(1f).setDuration(BAR_ANIM_MS).start()
    }

    /** Спрятать полосу обратно за нижний край экрана. */
    private fun hideAssistantBar() {
        // Slides out by its own height while fading; the end action makes it INVISIBLE, which
        // keeps its layout size for the next slide.
        assistantBar.animate()
            .translationY(assistantBar.height.toFloat()).alpha(0f).setDuration(BAR_ANIM_MS)
            .withEndAction { assistantBar.visibility = View.INVISIBLE }
            .start()
    }

    /** Спрятать полосу через [delay] мс (прежний таймер сбрасывается). */
    private fun scheduleBarHide(delay: Long = BAR_HOLD_MS) {
        // Removing before posting restarts the countdown, so the most recent state decides when
        // the bar hides.
        uiHandler.removeCallbacks(hideBarRunnable)
        // Example: RESULT posts a 3500 ms hide; an ERROR 1 s later replaces it with 5000 ms
        // counted from then.
        uiHandler.postDelayed(hideBarRunnable, delay)
    }

    /** Распознанный текст — в строку подсказки. */
    internal fun onHeard(text: String) {
        // Switched to the UI thread so text from the recognizer can update the view from any
        // thread.
        runOnUiThread { hintText.text = getString(R.string.hint_heard, text) }
    }

    /** Отображение состояния ассистента: кнопка, уровень голоса, тексты и полоса. */
    internal fun onAssistantState(state: AssistantState, detail: String?) {
        // All changes run on the UI thread because the controller may report states from another
        // thread.
        runOnUiThread {
            when (state) {
                AssistantState.IDLE -> {
                    findViewById<View>(R.id.micButton).alpha = MIC_IDLE_ALPHA
                    voiceLevel.setMode(VoiceLevelView.Mode.IDLE)
                    statusText.text = getString(R.string.status_idle)
                    hintText.text = getString(R.string.hint_idle)
                    // Idle keeps the bar only 1200 ms, shorter than after a result.
                    scheduleBarHide(BAR_HOLD_SHORT_MS)
                }
                AssistantState.LISTENING -> {
                    findViewById<View>(R.id.micButton).alpha = 1f
                    // Listening and thinking show the bar and cancel any pending hide; they set no
                    // timer, so the bar stays until a later state.
                    showAssistantBar()
                    voiceLevel.setMode(VoiceLevelView.Mode.LISTENING)
                    statusText.text = getString(R.string.status_listening)
                    hintText.text = getString(R.string.hint_listening)
                }
                AssistantState.THINKING -> {
                    showAssistantBar()
                    voiceLevel.setMode(VoiceLevelView.Mode.THINKING)
                    statusText.text = getString(R.string.status_thinking)
                }
                AssistantState.RESULT -> {
                    findViewById<View>(R.id.micButton).alpha = MIC_IDLE_ALPHA
                    voiceLevel.setMode(VoiceLevelView.Mode.IDLE)
                    // The result text comes from the controller; null shows an empty status.
                    statusText.text = detail ?: ""
                    // Uses the default BAR_HOLD_MS.
                    scheduleBarHide()
                }
                AssistantState.ERROR -> {
                    findViewById<View>(R.id.micButton).alpha = MIC_IDLE_ALPHA
                    voiceLevel.setMode(VoiceLevelView.Mode.IDLE)
                    statusText.text = detail ?: getString(R.string.status_error)
                    // Without a detail message, the generic error string is shown.
                    scheduleBarHide(BAR_HOLD_ERROR_MS) // ошибка держится дольше, чтобы успеть прочесть
                }
            }
        }
    }

    /**
     * The formatters are built on each call, about once per 30 s tick.
     */
    private fun updateClock() {
        val now = Date()
        // The time uses a 24-hour pattern in the device locale, for example 09:05.
        clockText.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(now)
        // The date is always formatted in Russian whatever the device locale, as weekday, day and
        // month name.
        dateText.text = SimpleDateFormat("EEEE, d MMMM", Locale("ru")).format(now)
    }

    // ── Разрешения ───────────────────────────────────────────────────────────

    private fun hasMicPermission(): Boolean =
        checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /**
     * Does nothing when voice mode is off, so users without voice are never asked for the
     * microphone.
     */
    private fun requestMicPermissionIfNeeded() {
        if (!VoiceMode.enabled(this)) return
        // Runtime requests exist only from API 23; earlier the permission is given at install.
        // Request code 1 is passed, and the result is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasMicPermission()) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
    }

    companion object {
        /**
         * Volatile so a read of isOnScreen from another thread sees the latest value set by
         * onResume or onPause.
         */
        @Volatile private var naEkrane = false

        /** Главная сейчас на экране (между onResume и onPause). */
        fun isOnScreen(): Boolean = naEkrane

        /** Удержание «Назад» дольше этого → выход в штатный лаунчер (мс). */
        const val BACK_HOLD_EXIT_MS = 3500L
        /** Задержка перед «сразу слушать» (мс). */
        const val LISTEN_START_DELAY_MS = 450L
        /** Extra: сразу начать слушать. */
        const val EXTRA_START_LISTENING = "ru.welleza.launcher.START_LISTENING"
        /** Extra: перезапуск экрана после смены темы. */
        const val EXTRA_RESTARTED_FOR_THEME = "ru.welleza.launcher.THEME_RESTART"
        /**
         * Duration of both the slide-in and slide-out animations of the assistant bar, in ms.
         */
        const val BAR_ANIM_MS = 260L
        /**
         * Default time the bar stays after a result before it hides, in ms.
         */
        const val BAR_HOLD_MS = 3500L
        /**
         * Time the bar stays after an error, longer than after a result, in ms.
         */
        const val BAR_HOLD_ERROR_MS = 5000L
        /** Короткое удержание полосы при возврате в покой (мс). */
        const val BAR_HOLD_SHORT_MS = 1200L

        /** Удержание «ОК» дольше этого → начать слушать (мс). */
        const val OK_HOLD_VOICE_MS = 800L
    }
}
