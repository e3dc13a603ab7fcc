/*
 * Shows the service screen as a list of entries, each with a title, a status line recomputed every
 * time the row is bound, and a click action. The status lines are refreshed by calling
 * notifyDataSetChanged on the adapter: on resume and after each action that changes state. The
 * update flow runs checkUpdate, then offerUpdate, then downloadAndInstall. When install permission
 * is missing, the flow detours through system settings and resumes in onActivityResult through
 * pendingUpdate. The home-screen flow uses the role request or system settings, and the result is
 * checked in onActivityResult or, through the wentForHome flag, in onResume. The
 * install-confirmation callback is registered only between onResume and onPause.
 */
package ru.welleza.launcher.service

import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import ru.welleza.launcher.BuildConfig
import ru.welleza.launcher.MainActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.assist.Autostart
import ru.welleza.launcher.diag.DiagnosticsActivity
import ru.welleza.launcher.diag.HealthActivity
import ru.welleza.launcher.keys.KeysActivity
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.profile.DragonProfile
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.theme.ThemePickerActivity
import ru.welleza.launcher.update.UpdateCheck
import ru.welleza.launcher.update.UpdateChecker
import ru.welleza.launcher.update.UpdateInfo
import ru.welleza.launcher.update.UpdateInstaller
import ru.welleza.launcher.update.UpdateReceiver

/**
 * Сервис — служебный список: у каждого пункта название,
 * строка состояния и действие по нажатию.
 */
class ServiceActivity : Activity() {

    /**
     * These helpers are created lazily on first use, so nothing touches them before onCreate has
     * run.
     */
    private val log by lazy { DragonLog(this) }
    private val updater by lazy { UpdateChecker(this, log) }
    private val installer by lazy { UpdateInstaller(this, log) }
    /**
     * Holds the update chosen before leaving for the install-permission settings screen, so
     * onActivityResult can carry on with it; it is cleared as soon as that result arrives.
     */
    private var pendingUpdate: UpdateInfo? = null

    /**
     * Both are assigned in onCreate, and items must be assigned first, because the adapter reads
     * it for its count and rows.
     */
    private lateinit var adapter: ServiceAdapter
    private lateinit var items: List<Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Тему — до super, как на остальных экранах.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)

        // The order of this list is the order on screen, and the click listener indexes it
        // directly by row position; each about lambda is called again on every bind, so its text
        // always reflects the current state.
        items = listOf(
            Item(getString(R.string.service_about_title), { aboutLine() }, { aboutDialog() }),
            Item(getString(R.string.service_update_title),
                { updateAbout() },
                { checkUpdate() }),
            Item(getString(R.string.keys_title),
                { getString(R.string.service_keys_about) },
                { startActivity(Intent(this, KeysActivity::class.java)) }),
            Item(getString(R.string.theme_picker_title),
                { getString(R.string.service_theme_about) },
                { startActivity(Intent(this, ThemePickerActivity::class.java)) }),
            Item(getString(R.string.service_home_title),
                { homeAbout() },
                { homeDialog() }),
            Item(getString(R.string.service_autostart_title),
                { autostartAbout() },
                { toggleAutostart() }),
            Item(getString(R.string.service_profile_save),
                { profileAbout() },
                { saveProfile() }),
            Item(getString(R.string.service_profile_check),
                { getString(R.string.service_profile_check_about) },
                { checkProfile() }),
            Item(getString(R.string.service_profile_restore),
                { getString(R.string.service_profile_restore_about) },
                { restoreProfile() }),
            Item(getString(R.string.health_title),
                { getString(R.string.service_health_about) },
                { startActivity(Intent(this, HealthActivity::class.java)) }),
            Item(getString(R.string.diag_title),
                { getString(R.string.service_diag_about) },
                { startActivity(Intent(this, DiagnosticsActivity::class.java)) })
        )
        adapter = ServiceAdapter()

        val list = findViewById<ListView>(R.id.serviceList)
        list.adapter = adapter
        // The position maps one-to-one to items, because the adapter's count is items.size and its
        // item id is the position itself.
        list.setOnItemClickListener { _, _, position, _ -> items[position].action() }
        // Posted so that the focus request runs after the current layout pass, when the list is
        // attached and able to take focus.
        list.post { list.requestFocus() }
    }

    override fun onResume() {
        super.onResume()
        // Status lines may have changed while another screen was on top (home role, autostart,
        // saved profile), so every row is rebound.
        adapter.notifyDataSetChanged()
        // wentForHome is set only when openHomeSettings actually launched a screen; it is reset
        // before reporting, so the result is logged and toasted once per trip to the settings.
        if (wentForHome) {
            wentForHome = false
            val now = profile.isHome()
            log.event("home_pick_result", now,
                if (now) "applied" else "not_applied")
            toast(getString(
                if (now) R.string.service_home_applied
                else R.string.service_home_not_applied))
        }
        // Пока экран виден, запрос подтверждения установки открываем отсюда.
        UpdateReceiver.setOnConfirmNeeded { intent ->
            runOnUiThread {
                // The callback may arrive on another thread, hence runOnUiThread; if no activity
                // can take the intent, the failure is logged and shown by exception class name
                // instead of crashing the screen.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    log.event("update_confirm_failed", false, e.javaClass.simpleName)
                    toast(getString(R.string.service_update_failed, e.javaClass.simpleName))
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Clearing the callback keeps the receiver from launching anything through this screen
        // while it is not in front.
        UpdateReceiver.setOnConfirmNeeded(null)
    }

    /** Версия из сборки. */
    private fun buildLine(): String = try {
        // Produces "versionName (versionCode)", for example "1.4 (27)"; any exception from the
        // package lookup yields "?".
        val info = packageManager.getPackageInfo(packageName, 0)
        "${info.versionName} (${info.versionCode})"
    } catch (e: Exception) {
        "?"
    }

    /** Строка «о программе»: версия выпуска и сборка. */
    private fun aboutLine(): String {
        val base = BuildConfig.RELEASE
        // A RELEASE value of "0" selects the prerelease text with only the build line; any other
        // value is shown as the release together with the build line.
        return if (base == "0")
            getString(R.string.service_about_prerelease, buildLine())
        else
            getString(R.string.service_about_release, base, buildLine())
    }

    private fun aboutDialog() {
        // The message joins the about line, the device manufacturer, model and display build, and
        // the site string, separated by blank lines.
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(
                aboutLine() + "\n\n" +
                    getString(R.string.service_about_device,
                        Build.MANUFACTURER, Build.MODEL, Build.DISPLAY) +
                    "\n\n" + getString(R.string.brand_site)
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Строка под «Обновлением»: найденное, ещё не проверялось или обычный текст. */
    private fun updateAbout(): String {
        val info = updater.lastAvailable()
        // A found update takes priority; otherwise a last-check time of 0L means no check has ever
        // run, and only after that does the plain description apply. The release name falls back
        // to versionName when it is blank.
        return when {
            info != null -> getString(R.string.service_update_found,
                info.release.ifBlank { info.versionName })
            updater.lastCheckAt() == 0L -> getString(R.string.service_update_never)
            else -> getString(R.string.service_update_about)
        }
    }

    /** Проверка по кнопке: ожидание показываем сразу, проверка — в фоне. */
    private fun checkUpdate() {
        // The wait dialog cannot be cancelled, so it stays until the background result comes back
        // and dismisses it.
        val waiting = AlertDialog.Builder(this)
            .setTitle(R.string.service_update_title)
            .setMessage(R.string.service_update_checking)
            .setCancelable(false)
            .show()
        // check() runs on a worker thread; the dialog, the list refresh and the result dialogs are
        // all posted back to the UI thread.
        Thread {
            val result = updater.check()
            runOnUiThread {
                waiting.dismiss()
                // The refresh makes the update row pick up the new last-available and last-check
                // values saved by check().
                adapter.notifyDataSetChanged()
                when (result) {
                    is UpdateCheck.Available -> offerUpdate(result.info)
                    is UpdateCheck.UpToDate -> say(getString(R.string.service_update_latest,
                        BuildConfig.RELEASE.takeIf { it != "0" } ?: BuildConfig.VERSION_NAME))
                    // UpToDate shows RELEASE unless it is "0", in which case it shows
                    // VERSION_NAME; None names the device that was checked.
                    UpdateCheck.None -> say(getString(R.string.service_update_none,
                        updater.device()))
                    is UpdateCheck.Failed -> say(getString(R.string.service_update_failed,
                        result.reason))
                }
            }
        }.start()
    }

    /**
     * A single shared OK dialog is used for every outcome of an update check except an offer.
     */
    private fun say(text: String) = AlertDialog.Builder(this)
        .setTitle(R.string.service_update_title)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, null)
        .show()

    /** Предложить найденное обновление; согласие — скачать и установить. */
    private fun offerUpdate(info: UpdateInfo) {
        // The title falls back to versionName when release is blank; the notes are appended after
        // a blank line only when they contain text.
        val title = info.release.ifBlank { info.versionName }
        val text = buildString {
            append(getString(R.string.service_update_offer, title))
            if (info.notes.isNotBlank()) append("\n\n").append(info.notes)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.service_update_title)
            .setMessage(text)
            .setPositiveButton(R.string.service_update_do) { _, _ ->
                downloadAndInstall(info)
            }
            .setNegativeButton(R.string.favorites_remove_no, null)
            .show()
    }

    /** Скачать и установить. На Android 8+ сперва нужно разрешение
     *  на установку из этого источника. */
    private fun downloadAndInstall(info: UpdateInfo) {
        // From Android 8 (API 26) onward, installing needs the per-source permission. Without it,
        // this branch explains the need, sends the user to settings and returns; the download
        // restarts from onActivityResult using pendingUpdate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.service_update_title)
                .setMessage(R.string.service_update_allow_explain)
                .setPositiveButton(R.string.service_home_go) { _, _ ->
                    pendingUpdate = info
                    try {
                        // First tries the settings page for this package alone; if no such screen
                        // exists, the catch opens the general list instead.
                        startActivityForResult(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:$packageName")),
                            REQ_INSTALL_PERMISSION)
                        log.event("update_allow_settings", true, "per_app")
                    } catch (e: Exception) {
                        // Если экран для нас не открылся — открываем общий список.
                        try {
                            startActivityForResult(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                                REQ_INSTALL_PERMISSION)
                            // In the general list the user has to find this app, so a hint is
                            // shown.
                            toast(getString(R.string.service_update_allow_find))
                            log.event("update_allow_settings", true, "list")
                        } catch (desperate: Exception) {
                            log.event("update_allow_settings", false,
                                desperate.javaClass.simpleName)
                            // When neither settings screen opens, the user is told to grant the
                            // permission manually; pendingUpdate stays set until a later result
                            // clears it.
                            toast(getString(R.string.service_update_allow_manual))
                        }
                    }
                }
                .setNegativeButton(R.string.favorites_remove_no, null)
                .show()
            return
        }
        // The wait dialog starts at 0 percent and is updated in place as progress arrives.
        val waiting = AlertDialog.Builder(this)
            .setTitle(R.string.service_update_title)
            .setMessage(getString(R.string.service_update_downloading, 0))
            .setCancelable(false)
            .show()
        Thread {
            // download blocks this worker thread; each progress callback posts one message update
            // to the UI thread.
            val result = installer.download(info) { percent ->
                runOnUiThread {
                    waiting.setMessage(
                        getString(R.string.service_update_downloading, percent))
                }
            }
            runOnUiThread {
                waiting.dismiss()
                // On success the downloaded file is handed to the installer; on failure the
                // exception message is shown, or its class name when the message is null.
                result.fold(
                    onSuccess = { file -> installer.install(file, info) },
                    onFailure = { e ->
                        say(getString(R.string.service_update_failed,
                            e.message ?: e.javaClass.simpleName))
                    }
                )
            }
        }.start()
    }

    /**
     * The status names the current home app whenever it is not this launcher.
     */
    private fun homeAbout() = if (profile.isHome())
        getString(R.string.service_home_is_ours)
    else
        getString(R.string.service_home_is_other, profile.currentHome())

    /** Автозапуск нужен, только пока главный экран чужой. */
    private fun autostartAbout(): String = when {
        // Being the home screen is checked first, so the stored autostart setting is reported only
        // while another app is home.
        profile.isHome() -> getString(R.string.service_autostart_not_needed)
        Autostart.enabled(this) -> getString(R.string.service_autostart_on)
        else -> getString(R.string.service_autostart_off)
    }

    /** Переключение одним нажатием, без диалога. */
    private fun toggleAutostart() {
        // The current value is flipped; the log records the new state, so on=true is logged as
        // "off".
        val on = Autostart.enabled(this)
        Autostart.set(this, !on)
        log.event("autostart_setting", true, if (on) "off" else "on")
        adapter.notifyDataSetChanged()
        toast(autostartAbout())
    }

    /** Выбор главного экрана: сделать нашим или уйти в системный выбор. */
    private fun homeDialog() {
        val home = profile.isHome()
        // When this launcher is not home, the options are [make ours, system choice]; when it is
        // home, only [system choice] remains, at index 0.
        val options = buildList {
            if (!home) add(getString(R.string.service_home_make_ours))
            add(getString(R.string.service_home_to_sber))
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(homeAbout())
            .setItems(options) { _, which ->
                when {
                    // Worked case: not home, tap index 1 goes to settings and index 0 requests the
                    // role; when home, the single option always goes to settings through the home
                    // check.
                    home || which == 1 -> openHomeSettings()
                    else -> requestHomeRole()
                }
            }
            .show()
    }

    /** Сначала объясняем, потом системный запрос роли главного экрана. */
    private fun requestHomeRole() {
        AlertDialog.Builder(this)
            .setTitle(R.string.service_home_make_ours)
            .setMessage(R.string.service_home_explain)
            .setPositiveButton(R.string.service_home_go) { _, _ -> requestHomeRoleNow() }
            .setNegativeButton(R.string.favorites_remove_no, null)
            .show()
    }

    private fun requestHomeRoleNow() {
        try {
            // The role request exists only from Android 10 (API 29); on older systems, when the
            // role is unavailable, or on any exception, the system settings open instead. The role
            // result comes back as REQ_ROLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roles = getSystemService(RoleManager::class.java)
                if (roles != null && roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    startActivityForResult(
                        roles.createRequestRoleIntent(RoleManager.ROLE_HOME),
                        REQ_ROLE)
                    log.event("home_role_requested", true)
                    return
                }
            }
            // Роль запросить нельзя — открываем системные настройки.
            openHomeSettings()
        } catch (e: Exception) {
            log.event("home_role_requested", false, e.javaClass.simpleName)
            openHomeSettings()
        }
    }

    /** Ушли в настройки выбора главного экрана — по возвращении проверить результат. */
    private var wentForHome = false

    private fun openHomeSettings() {
        // Set before launching, because onResume runs on return and uses this flag to report the
        // outcome.
        wentForHome = true
        // The intents are tried from most to least specific; the first one that resolves to an
        // activity is started, and a throw moves on to the next.
        val tries = listOf(
            Intent(Settings.ACTION_HOME_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS))
        for (intent in tries) {
            try {
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    log.event("home_settings_opened", true, intent.action)
                    return
                }
            } catch (e: Exception) {
                // следующий
            }
        }
        // Nothing opened, so there is no return to report on.
        wentForHome = false
        // Reached only when none of the three intents could be started.
        toast(getString(R.string.service_home_no_settings))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_INSTALL_PERMISSION) {
            // The pending update is read and cleared first, so a repeated result cannot start the
            // same download twice.
            val pending = pendingUpdate
            pendingUpdate = null
            // Permission is read again from the package manager rather than taken from resultCode;
            // below Android 8 it always counts as granted.
            val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()
            log.event("update_allow_result", allowed)
            // Granted with nothing pending does nothing; denied shows a toast and drops the
            // update.
            if (allowed && pending != null) downloadAndInstall(pending)
            else if (!allowed) toast(getString(R.string.service_update_allow_denied))
            return
        }
        // Only the two request codes in the companion are handled; any other result is ignored.
        if (requestCode != REQ_ROLE) return
        // Success is judged by the actual home state, and resultCode is only logged.
        val now = profile.isHome()
        log.event("home_role_result", now, "result=$resultCode")
        adapter.notifyDataSetChanged()
        if (!now) {
            // Роль не получили — предлагаем выбрать в системном списке.
            toast(getString(R.string.service_home_pick_in_list))
            // This falls back to the system list and sets wentForHome, so onResume reports the
            // outcome of that second attempt.
            openHomeSettings()
        }
    }

    // ------------------------------------------------------------------ свойства
    private val profile by lazy { DragonProfile(this) }

    private fun profileAbout(): String {
        // The local value shadows the profile property; a null load means nothing has been saved
        // yet.
        val profile = profile.load()
        if (profile == null) return getString(R.string.service_profile_none)
        return getString(R.string.service_profile_saved_at,
            profile.optString("created"), profile.optString("dragon"))
    }

    /**
     * save() returns the written file, whose path is shown; a failure is logged by exception
     * class. The list is refreshed in both cases so the profile row shows the latest state.
     */
    private fun saveProfile() {
        try {
            val file = profile.save()
            log.event("profile_saved", true, file.name)
            AlertDialog.Builder(this)
                .setTitle(R.string.service_profile_save)
                .setMessage(getString(R.string.service_profile_saved_msg, file.absolutePath))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        } catch (e: Exception) {
            log.event("profile_saved", false, e.javaClass.simpleName)
            toast(getString(R.string.service_profile_failed))
        }
        adapter.notifyDataSetChanged()
    }

    private fun checkProfile() {
        val profile = profile.load()
        if (profile == null) { toast(getString(R.string.service_profile_none)); return }
        // this.profile is needed because the local saved profile shadows the helper property.
        val diff = this.profile.diff(profile)
        AlertDialog.Builder(this)
            .setTitle(R.string.service_profile_check)
            .setMessage(if (diff.isEmpty()) getString(R.string.service_profile_same)
                else diff.joinToString("\n\n") { "\u2022 $it" })
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // Only the number of differences is logged, not their text.
        log.event("profile_checked", true, "diff=${diff.size}")
    }

    private fun restoreProfile() {
        val profile = profile.load()
        if (profile == null) { toast(getString(R.string.service_profile_none)); return }
        val diff = this.profile.diff(profile)
        // An identical state ends here, so the confirmation dialog only appears when there is
        // something to restore.
        if (diff.isEmpty()) { toast(getString(R.string.service_profile_same)); return }

        AlertDialog.Builder(this)
            .setTitle(R.string.service_profile_restore)
            .setMessage(getString(R.string.service_profile_restore_ask) +
                "\n\n" + diff.joinToString("\n\n") { "\u2022 $it" })
            .setPositiveButton(R.string.service_profile_restore_yes) { _, _ ->
                // Восстанавливаем только своё; системные отличия лишь перечисляем.
                val restored = this.profile.restoreOwn(profile)
                // restoreOwn returns the names of what it restored, and these are logged
                // comma-separated.
                log.event("profile_restored", true, restored.joinToString(","))
                // Differences prefixed with "СИСТЕМА" are not restored; they are listed afterwards
                // so the user can change them by hand.
                val system = diff.filter { it.startsWith("СИСТЕМА") }
                val message = buildString {
                    append(getString(R.string.service_profile_restored))
                    if (system.isNotEmpty()) {
                        append("\n\n").append(getString(R.string.service_profile_system_left))
                        system.forEach { append("\n• ").append(it) }
                    }
                }
                // Confirming restarts MainActivity on top of the cleared stack, with the
                // theme-restart extra, and then closes this screen so the restored settings take
                // effect.
                AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        // Вернуться домой с уже восстановленными настройками.
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra(MainActivity.EXTRA_RESTARTED_FOR_THEME, true)
                        )
                        finish()
                    }
                    .show()
            }
            .setNegativeButton(R.string.favorites_remove_no, null)
            .show()
    }

    /**
     * A long toast is used because several of the messages ask the user to do something next.
     */
    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * about is a function rather than a string, so each row shows fresh state whenever the list is
     * rebound.
     */
    private data class Item(
        val title: String,
        // Строка состояния под названием — считается при каждом показе
        val about: () -> String,
        val action: () -> Unit
    )

    private inner class ServiceAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup):
                View {
            // Recycled rows are reused, and both texts are always overwritten, so no stale text
            // remains from an earlier position.
            val view = convertView ?: layoutInflater
                .inflate(R.layout.item_service, parent, false)

            view.findViewById<TextView>(R.id.serviceTitle).text = items[position].title
            view.findViewById<TextView>(R.id.serviceAbout).text = items[position].about()

            return view
        }
    }


    /**
     * These codes tell the role request and the install-permission screen apart in
     * onActivityResult; they only need to differ from each other.
     */
    private companion object {
        const val REQ_ROLE = 41
        const val REQ_INSTALL_PERMISSION = 42
    }
}
