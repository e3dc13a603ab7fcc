/*
 * Lists each Partner part with its install state and asks the site for newer versions on a
 * background thread. The user ticks parts that need work. Those parts are downloaded and verified
 * off the main thread and then installed one at a time. Rows, queue, busy and the site flags are
 * only changed on the UI thread, through ruki.post or runOnUiThread. The install chain is driven
 * by UpdateReceiver callbacks hooked in onResume: each finish or failed confirmation calls next(),
 * which takes the head of queue until the queue is empty and busy clears.
 */
package ru.welleza.launcher.launcher

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import ru.welleza.launcher.DragonActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DeviceFace
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme
import ru.welleza.launcher.update.UpdateInstaller
import ru.welleza.launcher.update.UpdateReceiver
import java.io.File

/**
 * Экран частей: спрашивает у сайта свежие версии, качает и проверяет
 * выбранные части, а потом ставит их по одной.
 */
class PartsActivity : DragonActivity() {

    /**
     * One entry per Partner value. news stays null until the site reports a version for that part,
     * and checked marks the part for the next start().
     */
    private data class Row(
        val partner: Partner,
        var news: PartsChecker.PartNews? = null,
        var checked: Boolean = false,
    )

    /**
     * Built from Partner.values(), so list positions follow enum order and the adapter's positions
     * index straight into it.
     */
    private val rows = Partner.values().map { Row(it) }.toMutableList()
    private val log by lazy { DragonLog(this) }
    private val ruki = Handler(Looper.getMainLooper())

    // ответил ли сайт со списком частей
    private var siteAnswered = false
    /**
     * Becomes true only when the fetch returns Failed, which lets the hint and row text tell a
     * failure apart from a check still running.
     */
    private var siteFailed = false
    // скачанные и проверенные части, ставятся по одной
    private var queue: MutableList<PartsChecker.PartNews> = mutableListOf()
    /**
     * Set first to the picked count, then reset to the verified count once downloads end, so
     * progress counts only parts that can be installed.
     */
    private var queueTotal = 0
    /**
     * True from start() until the queue drains; while true, toggle() does nothing and the go
     * button stays disabled.
     */
    private var busy = false

    private lateinit var hint: TextView
    private lateinit var goButton: Button
    private lateinit var adapter: PartsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // DragonTheme.apply runs before super.onCreate and setContentView, so the layout is
        // inflated after it.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parts)

        hint = findViewById(R.id.partsHint)
        goButton = findViewById(R.id.partsGo)
        adapter = PartsAdapter()
        findViewById<ListView>(R.id.partsList).apply {
            adapter = this@PartsActivity.adapter
            setOnItemClickListener { _, _, pos, _ -> toggle(pos) }
            post { requestFocus() }
        }
        goButton.setOnClickListener { start() }

        updateHint()
        askSite()
    }

    override fun onResume() {
        super.onResume()
        // системе нужно подтверждение установки
        UpdateReceiver.setOnConfirmNeeded { intent ->
            runOnUiThread {
                // If the confirmation screen can't be opened, that part is logged and skipped so
                // the queue keeps moving.
                try { startActivity(intent) } catch (e: Exception) {
                    log.event("part_confirm_failed", false, e.javaClass.simpleName)
                    next()
                }
            }
        }
        UpdateReceiver.setOnFinished { pkg, ok ->
            runOnUiThread {
                log.event("part_install_done", ok, pkg)
                // The finished part's row is unticked and redrawn, so stateText reads its
                // installed version again; then the next queued part starts.
                refreshRow(pkg)
                next()
            }
        }
        // подпись новой версии не совпала с установленной
        UpdateReceiver.setOnSignatureClash { pkg ->
            runOnUiThread { if (!isFinishing) PodpisNeSovpala.pokazat(this, pkg, log) }
        }
    }

    /**
     * The receiver callbacks are unhooked here and hooked again in onResume. The queue stays: the
     * system's install confirmation pauses this screen, and the finish event that follows calls
     * next() for the remaining parts.
     */
    override fun onPause() {
        super.onPause()
        UpdateReceiver.setOnConfirmNeeded(null)
        UpdateReceiver.setOnFinished(null)
        UpdateReceiver.setOnSignatureClash(null)
    }

    private fun askSite() {
        Thread {
            // The network fetch runs off the main thread; only the posted block touches rows and
            // flags.
            val result = PartsChecker.fetch(this, log)
            ruki.post {
                when (result) {
                    is PartsChecker.Result.Ok -> {
                        siteAnswered = true
                        // Each reported part is matched to its row by partner; a reported part
                        // with no matching row is ignored.
                        result.parts.forEach { news ->
                            rows.find { it.partner == news.partner }?.news = news
                        }
                    }
                    is PartsChecker.Result.Failed -> siteFailed = true
                }
                adapter.notifyDataSetChanged()
                updateHint()
            }
        }.start()
    }

    /**
     * A part needs work when it is not installed (installedCode 0) or the site offers a higher
     * versionCode. For example, installed 12 with news 14 gives true, and news 12 gives false.
     */
    private fun needsWork(row: Row): Boolean {
        val installed = PartsChecker.installedCode(this, row.partner)
        if (installed == 0) return true
        return row.news != null && row.news!!.versionCode > installed
    }

    private fun stateText(row: Row): String {
        val installed = PartsChecker.installedCode(this, row.partner)
        val news = row.news
        // Branch order matters. A missing part reads as missing only while the site hasn't
        // answered, and as installable afterwards. An installed part with a higher version shows
        // its release. Otherwise the text says fresh, unknown or still checking, depending on the
        // fetch result.
        return when {
            installed == 0 && news == null && !siteAnswered ->
                getString(R.string.parts_state_missing)
            installed == 0 ->
                getString(R.string.parts_row_can_install)
            news != null && news.versionCode > installed ->
                getString(R.string.parts_row_update, news.release)
            siteAnswered -> getString(R.string.parts_row_fresh)
            siteFailed -> getString(R.string.parts_row_installed_unknown)
            else -> getString(R.string.parts_row_installed_checking)
        }
    }

    private fun refreshRow(pkg: String) {
        // Only the checked flag is reset; the installed version is read again when the adapter
        // redraws.
        rows.find { it.partner.packageName == pkg }?.checked = false
        adapter.notifyDataSetChanged()
    }

    private fun updateHint() {
        hint.text = when {
            // Counts parts already taken from the queue. With queueTotal 3 and 2 still queued it
            // passes 1 and 3, because next() removes a part before updating the hint.
            busy -> getString(R.string.parts_hint_installing,
                queueTotal - queue.size, queueTotal)
            siteFailed -> getString(R.string.parts_hint_no_site)
            !siteAnswered -> getString(R.string.parts_hint_checking)
            rows.any { needsWork(it) } -> getString(R.string.parts_hint_choose)
            else -> getString(R.string.parts_hint_all_fresh)
        }
        goButton.isEnabled = !busy && rows.any { it.checked }
    }

    private fun start() {
        // Ticked rows without news have no download link: each gets a toast and is dropped, so
        // picked holds only parts with site data.
        val picked = rows.filter { it.checked }
            .mapNotNull { row ->
                row.news ?: run {
                    toast(getString(R.string.parts_no_link, getString(row.partner.labelRes)))
                    null
                }
            }
        // If every ticked row was dropped, busy is never set.
        if (picked.isEmpty()) return
        busy = true
        queueTotal = picked.size
        updateHint()

        Thread {
            // качаем и проверяем части по очереди, в очередь идут только проверенные
            val installer = UpdateInstaller(this, log)
            // The device face is read once and used for every toUpdateInfo call in this batch.
            val face = DeviceFace.current(this)
            val ready = mutableListOf<PartsChecker.PartNews>()
            picked.forEach { news ->
                val info = news.toUpdateInfo(face)
                // Any download failure, whether from verification or not, shows a toast and skips
                // only that part; the rest of the batch still downloads.
                installer.download(info).getOrElse { e ->
                    // download() runs verify() on the file, whose failures are SecurityExceptions.
                    if (e !is SecurityException) {
                        ruki.post { toast(getString(R.string.parts_download_failed,
                            getString(news.partner.labelRes))) }
                        return@forEach
                    }
                    // Only verification failures are logged, with the package name and the
                    // message.
                    log.event("part_verify_failed", false, "${news.partner.packageName} ${e.message}")
                    ruki.post { toast(getString(R.string.parts_verify_failed,
                        getString(news.partner.labelRes))) }
                    return@forEach
                }
                ready.add(news)
            }
            ruki.post {
                // The queue is replaced on the UI thread. If no part survived, busy clears without
                // calling next().
                queue = ready.toMutableList()
                queueTotal = ready.size
                if (queue.isEmpty()) { busy = false; updateHint() } else next()
            }
        }.start()
    }

    /**
     * Takes one part per call and hands it to the installer. The chain continues when the receiver
     * reports a finish or a failed confirmation, or straight away here if install throws.
     */
    private fun next() {
        if (queue.isEmpty()) {
            busy = false
            updateHint()
            adapter.notifyDataSetChanged()
            return
        }
        val news = queue.removeAt(0)
        updateHint()
        val installer = UpdateInstaller(this, log)
        val info = news.toUpdateInfo(DeviceFace.current(this))
        // The file is looked up by info.fileName in UpdateInstaller.DIR under the app's external
        // files dir, with info built again from a fresh DeviceFace.
        val file = File(File(getExternalFilesDir(null), UpdateInstaller.DIR), info.fileName)
        try {
            installer.install(file, info)
        } catch (e: Exception) {
            log.event("part_install_failed", false, e.javaClass.simpleName)
            toast(getString(R.string.parts_install_failed,
                getString(news.partner.labelRes)))
            // Moves straight on to the next part. The recursion depth is bounded by the queue
            // size.
            next()
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(8) gives 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun toggle(pos: Int) {
        val row = rows.getOrNull(pos) ?: return
        // Rows can't be toggled during a batch, without site news, or when they are already up to
        // date.
        if (busy || row.news == null || !needsWork(row)) return
        row.checked = !row.checked
        adapter.notifyDataSetChanged()
        updateHint()
    }

    private fun colorAttr(attr: Int): Int {
        val tv = TypedValue()
        theme.resolveAttribute(attr, tv, true)
        // A resource reference is loaded as a color; otherwise the attribute's raw data is used as
        // the color value.
        return if (tv.resourceId != 0) resources.getColor(tv.resourceId) else tv.data
    }

    private inner class PartsAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(pos: Int) = rows[pos]
        override fun getItemId(pos: Int) = pos.toLong()

        override fun getView(pos: Int, convertView: View?, parent: ViewGroup?): View {
            val row = rows[pos]
            // Recycled rows are reused as they are. New ones are built with a checkbox glyph on
            // the left and a column holding the name and state text.
            val item = (convertView as? LinearLayout) ?: LinearLayout(this@PartsActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(8), dp(12), dp(8), dp(12))
                addView(TextView(this@PartsActivity).apply {
                    textSize = 30f
                    setPadding(0, 0, dp(16), 0)
                })
                addView(LinearLayout(this@PartsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(this@PartsActivity).apply { textSize = 23f })
                    addView(TextView(this@PartsActivity).apply { textSize = 18f })
                })
            }
            // Children are read by index, so this order must match the layout built above.
            val box = item.getChildAt(0) as TextView
            val texts = item.getChildAt(1) as LinearLayout
            val name = texts.getChildAt(0) as TextView
            val state = texts.getChildAt(1) as TextView

            name.text = getString(row.partner.labelRes)
            state.text = stateText(row)
            // Same rule as toggle(): rows that can't be ticked show no glyph and a dimmed name.
            val checkable = needsWork(row) && row.news != null && !busy
            box.text = when {
                !checkable -> ""
                row.checked -> "\u2611"
                else -> "\u2610"
            }
            box.setTextColor(colorAttr(if (row.checked) R.attr.dragonAccent else R.attr.dragonTextDim))
            name.setTextColor(colorAttr(if (checkable) R.attr.dragonText else R.attr.dragonTextDim))
            state.setTextColor(colorAttr(R.attr.dragonTextDim))
            return item
        }
    }
}
