/*
 * Shows the remote's programmable buttons and lets the user bind each one to an action. It also
 * lets the user learn a new key by pressing it. Bindings are read once from KeyActions into a
 * mutable map. The dialogs change that map, and save() writes it back and redraws the list. Below
 * the device buttons, the list always ends with two fixed rows: remote setup, then key learning.
 * Learning hooks a static callback on DragonAccessibilityService, and that hook is cleared
 * whenever the learn dialog closes.
 */
package ru.welleza.launcher.keys

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.assist.DragonAccessibilityService
import ru.welleza.launcher.assist.KeyAction
import ru.welleza.launcher.assist.KeyActions
import ru.welleza.launcher.launcher.AppEntry
import ru.welleza.launcher.launcher.AppsRepository
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.theme.colorOf

/**
 * Куда привязана каждая программируемая кнопка пульта.
 * Свою кнопку можно и поучить нажатием.
 */
class KeysActivity : Activity() {

    private val log by lazy { DragonLog(this) }

    private lateinit var bindings: LinkedHashMap<String, KeyAction>
    private lateinit var apps: List<AppEntry>
    private lateinit var adapter: KeysAdapter

    /**
     * Each pair is a binding key and its display label. The list is empty unless
     * DeviceFace.current reports "sbermax", which leaves only the two fixed rows.
     */
    private val buttons: List<Pair<String, String>> by lazy {
        if (DeviceFace.current(this) == "sbermax") listOf(
            "okko" to "Okko",
            "ivi" to "ИВИ",
            "kion" to "KION",
            "tv" to "ТВ",
            "rutube" to "RUTUBE",
            "vk" to "VK Видео"
        ) else emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before setContentView, so inflated views resolve the dragon
        // attributes against it.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_keys)
        bindings = KeyActions.read(this)
        // The launcher itself is excluded from the app choices, and labels are sorted
        // case-insensitively.
        apps = AppsRepository(this).loadLaunchable()
            .filter { it.packageName != packageName }
            .sortedBy { it.label.lowercase() }

        // With no device buttons there is nothing to reset, so the reset button is hidden.
        if (buttons.isEmpty()) {
            findViewById<TextView>(R.id.keysHint).setText(R.string.keys_hint_no_buttons)
            findViewById<Button>(R.id.keysResetAll).visibility = View.GONE
        }
        adapter = KeysAdapter()
        val list = findViewById<ListView>(R.id.keysList)
        list.adapter = adapter
        // Positions map as buttons, then setup, then learn. For example, with the six sbermax
        // buttons, position 6 opens remote setup and position 7 starts learning; with none, they
        // are positions 0 and 1.
        list.setOnItemClickListener { _, _, pos, _ ->
            when {
                pos < buttons.size -> choose(buttons[pos])
                pos == buttons.size -> startActivity(Intent(this, RemoteSetupActivity::class.java))
                else -> learnNewKey()
            }
        }
        findViewById<Button>(R.id.keysResetAll).setOnClickListener {
            // This clears every binding, including learned "code:" entries, and the empty map is
            // then written.
            bindings.clear()
            save("reset_all")
        }
        // The focus request is posted so it runs after onCreate returns and the list is in place.
        list.post { list.requestFocus() }
    }

    /** Выбор действия для одной кнопки. */
    private fun choose(button: Pair<String, String>) {
        val (code, label) = button
        val options = buildList {
            // The null action stands for the stock behaviour; choosing it stores KeyAction.Tv
            // rather than removing the entry.
            add(getString(R.string.keys_as_sber) to null as KeyAction?)
            add(getString(R.string.keys_action_favorites) to KeyAction.Favorites)
            add(getString(R.string.keys_action_last) to KeyAction.LastApp)
            add(getString(R.string.keys_action_home) to KeyAction.Home)
            apps.forEach { add("${getString(R.string.keys_app_prefix)} ${it.label}" to KeyAction.App(it.packageName)) }
        }
        // If no option matches the current binding, the index -1 is raised to 0 and the first
        // option is highlighted. An unbound key matches the null option directly.
        val current = options.indexOfFirst { it.second == bindings[code] }.coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.keys_choose_for, label))
            .setSingleChoiceItems(options.map { it.first }.toTypedArray(), current) { dialog, which ->
                val action = options[which].second
                // Both null and Tv render as the stock label in describe(), so this substitution
                // looks the same in the list.
                bindings[code] = action ?: KeyAction.Tv
                save("$code=${action?.describe() ?: "sber"}")
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The adapter is refreshed even when writing fails, so the list shows the in-memory bindings
     * whether or not they reached storage.
     */
    private fun save(what: String) {
        try {
            KeyActions.write(this, bindings)
            log.event("keys_saved", true, what)
        } catch (e: Exception) {
            log.event("keys_saved", false, e.javaClass.simpleName)
            Toast.makeText(this, R.string.keys_save_failed, Toast.LENGTH_SHORT).show()
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * An App whose package is no longer launchable falls back to the missing-app text, which
     * includes its package name.
     */
    private fun describe(action: KeyAction?): String = when (action) {
        null -> getString(R.string.keys_as_sber)
        KeyAction.Tv -> getString(R.string.keys_as_sber)
        KeyAction.Favorites -> getString(R.string.keys_action_favorites)
        KeyAction.LastApp -> getString(R.string.keys_action_last)
        KeyAction.Home -> getString(R.string.keys_action_home)
        KeyAction.Voice -> getString(R.string.keys_action_voice)
        is KeyAction.App -> apps.firstOrNull { it.packageName == action.packageName }?.label
            ?: getString(R.string.keys_app_missing, action.packageName)
    }

    /** Обучение: жмём любую кнопку — и выбираем, куда её привязать. */
    private fun learnNewKey() {
        // The negative button and the dismiss listener both clear onKeyLearn, so no stale callback
        // survives the dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.keys_learn_title)
            .setMessage(R.string.keys_learn_press)
            .setNegativeButton(R.string.favorites_remove_no) { _, _ ->
                DragonAccessibilityService.onKeyLearn = null
            }
            .setOnDismissListener { DragonAccessibilityService.onKeyLearn = null }
            .show()

        // Without the bound service no key can be captured, so the code returns before installing
        // the callback.
        if (!DragonAccessibilityService.isBound()) {
            dialog.dismiss()
            AlertDialog.Builder(this)
                .setTitle(R.string.keys_learn_title)
                .setMessage(R.string.keys_learn_no_service)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // The callback is marshalled onto the UI thread. It unhooks itself first, so only the
        // first pressed key is taken.
        DragonAccessibilityService.onKeyLearn = { code, label ->
            runOnUiThread {
                DragonAccessibilityService.onKeyLearn = null
                dialog.dismiss()
                chooseForLearned(code, label)
            }
        }
    }

    private fun chooseForLearned(code: Int, label: String) {
        // Learned keys are stored under their key code; for example, code 42 is stored as
        // "code:42".
        val key = "code:$code"
        val options = buildList {
            add(getString(R.string.keys_as_sber) to null as KeyAction?)
            add(getString(R.string.keys_action_favorites) to KeyAction.Favorites)
            // Voice is offered only for learned keys, not in choose().
            add(getString(R.string.keys_action_voice) to KeyAction.Voice)
            add(getString(R.string.keys_action_last) to KeyAction.LastApp)
            add(getString(R.string.keys_action_home) to KeyAction.Home)
            apps.forEach { add("${getString(R.string.keys_app_prefix)} ${it.label}" to KeyAction.App(it.packageName)) }
        }
        // Unlike choose(), this dialog preselects nothing; the log tag "сброшено" marks the stock
        // choice.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.keys_learned, label, code))
            .setItems(options.map { it.first }.toTypedArray()) { dialog, which ->
                val action = options[which].second
                bindings[key] = action ?: KeyAction.Tv
                save("$key=${action?.describe() ?: "сброшено"}")
                dialog.dismiss()
            }
            .show()
    }

    private inner class KeysAdapter : BaseAdapter() {
        /**
         * The two extra rows are remote setup and key learning.
         */
        override fun getCount() = buttons.size + 2
        override fun getItem(p: Int) = if (p < buttons.size) buttons[p] else "learn" to ""
        override fun getItemId(p: Int) = p.toLong()
        override fun getView(p: Int, convert: View?, parent: ViewGroup): View {
            val view = convert ?: layoutInflater.inflate(R.layout.item_key, parent, false)
            // Both fixed rows reuse the key item layout with fixed texts.
            if (p >= buttons.size) {
                val setup = p == buttons.size
                view.findViewById<TextView>(R.id.keyTitle)
                    .setText(if (setup) R.string.remote_title else R.string.keys_learn_title)
                val hint = view.findViewById<TextView>(R.id.keyAction)
                hint.setText(if (setup) R.string.remote_hint else R.string.keys_learn_about)
                // If the attribute points to a resource, the colour is looked up through colorOf;
                // otherwise its raw data is used as the colour.
                val tv = TypedValue().also { theme.resolveAttribute(R.attr.dragonTextDim, it, true) }
                hint.setTextColor(
                    if (tv.resourceId != 0) colorOf(tv.resourceId) else tv.data
                )
                return view
            }
            val (code, label) = buttons[p]
            view.findViewById<TextView>(R.id.keyTitle).text = label
            val action = bindings[code]
            view.findViewById<TextView>(R.id.keyAction).apply {
                text = "→ ${describe(action)}"
                // Only keys with no entry are dimmed. A key set to the stock choice holds Tv and
                // is shown in the accent colour.
                val attr = if (action == null) R.attr.dragonTextDim else R.attr.dragonAccent
                val tv = TypedValue().also { theme.resolveAttribute(attr, it, true) }
                setTextColor(if (tv.resourceId != 0) colorOf(tv.resourceId) else tv.data)
            }
            return view
        }
    }
}
