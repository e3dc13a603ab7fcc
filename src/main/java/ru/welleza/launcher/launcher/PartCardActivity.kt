/*
 * Shows a card for one Partner, chosen by the intent extra, with its title, state, description and
 * a next-step hint. The state comes from PartState.of, and the buttons depend on that state and on
 * whether the install-page link can be resolved. siteIntent is called while the card is built and
 * again when the page button is clicked, so the button's visibility and its action use the same
 * rule. Launching the part and opening the page both go through startActivity; a failure becomes a
 * logged event and a toast. Other screens open the card through intentFor, which writes the same
 * extra that partnerFromIntent reads.
 */
package ru.welleza.launcher.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.Locale

import ru.welleza.launcher.DragonActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme

/**
 * Карточка одной части: состояние, описание, следующий шаг и кнопки.
 *
 * Выбор партнёра — по явному extra EXTRA_PART; без него карточка закрывается.
 */
class PartCardActivity : DragonActivity() {

    /**
     * Set in onCreate before any other method reads it; when the extra is missing, the activity
     * finishes before anything touches it.
     */
    private lateinit var partner: Partner

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated layout is
        // styled with it.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_part_card)

        // A missing or unknown extra finishes the activity and returns, so nothing below runs with
        // partner uninitialized.
        partner = partnerFromIntent() ?: run { finish(); return }
        val state = PartState.of(this, partner)

        findViewById<TextView>(R.id.cardTitle).text = getString(partner.labelRes)
        findViewById<TextView>(R.id.cardState).text = stateLine(state)
        findViewById<TextView>(R.id.cardAbout).text = aboutText()
        val next = nextStepText(state)
        findViewById<TextView>(R.id.cardNext).apply {
            text = next
            // A blank hint, as for INSTALLED, hides the view instead of leaving an empty line.
            visibility = if (next.isBlank()) View.GONE else View.VISIBLE
        }

        val buttons = findViewById<LinearLayout>(R.id.cardButtons)
        fillButtons(buttons, state)

        try {
            // Any exception from logging is swallowed here, so the card stays on screen either
            // way.
            DragonLog(this).event(
                "part_card_shown", true, "${partner.packageName} $state")
        } catch (e: Exception) {}
    }

    private fun partnerFromIntent(): Partner? {
        val key = intent?.getStringExtra(EXTRA_PART) ?: return null
        // The match is on the exact constant name and is case-sensitive: "player" finds nothing
        // and yields null, which closes the card.
        return Partner.values().firstOrNull { it.name == key }
    }

    /**
     * Кнопки по состоянию: «Открыть» — только для INSTALLED и
     * UPDATE_AVAILABLE; страница установки — если есть чем её открыть;
     * «Назад» — всегда.
     */
    private fun fillButtons(box: LinearLayout, state: PartState) {
        // The order of additions is the on-screen order: open, page, back.
        val items = ArrayList<Button>()
        when (state) {
            PartState.INSTALLED, PartState.UPDATE_AVAILABLE ->
                items.add(button(R.string.part_card_open, primary = true) { openPart() })
            else -> { /* нечего запускать */ }
        }
        // Без обработчика ссылки кнопка страницы не показывается.
        if (siteIntent() != null) {
            items.add(button(R.string.part_card_site, primary = true) { openSite() })
        }
        items.add(button(R.string.part_card_back, primary = false) { finish() })
        items.forEach { box.addView(it) }
        // Focus goes to the first button added: Open when the part can launch, otherwise the page
        // button, otherwise Back. The list is never empty because Back is always added.
        items.firstOrNull()?.requestFocus()
    }

    private fun button(textRes: Int, primary: Boolean, onClick: () -> Unit) =
        Button(this).apply {
            text = getString(textRes)
            textSize = 22f
            isFocusable = true
            setBackgroundResource(
                if (primary) R.drawable.knopka_glavnaya else R.drawable.knopka_otmena
            )
            setTextColor(Color.WHITE)
            setPadding(dp(28), dp(14), dp(28), dp(14))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
            setOnClickListener { onClick() }
        }

    /**
     * Converts dp to pixels with truncation: at density 1.5, dp(28) is 42 and dp(14) is 21.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun openPart() {
        // The launch intent is resolved again at click time rather than taken from the state
        // computed in onCreate, so null is handled here.
        val launch = partner.launchIntent(this)
        if (launch == null) {
            toast(getString(R.string.parts_open_failed))
            return
        }
        // Части передаётся ключ текущей темы.
        launch.putExtra(Partner.EXTRA_THEME, DragonTheme.current(this).key)
        try {
            startActivity(launch)
            // Success is logged only after startActivity returns without throwing.
            DragonLog(this).event("part_opened", true, partner.packageName)
        } catch (e: Exception) {
            DragonLog(this).event("part_opened", false, e.javaClass.simpleName)
            toast(getString(R.string.parts_open_failed))
        }
    }

    /**
     * Ссылка на страницу установки части; key — имя части строчными буквами.
     */
    private fun downloadUrl(): String {
        // Locale.ROOT keeps lowercasing independent of the device locale, so FILES always becomes
        // "files" in the query.
        val key = partner.name.lowercase(Locale.ROOT)
        return "https://launcher-site.example/tv/chast.php?key=$key"
    }

    /**
     * Intent на страницу установки — для кнопки и как условие её
     * видимости. Сначала пробуем встроенный браузер, иначе любой
     * установленный обработчик ссылки. null — открыть нечем.
     */
    private fun siteIntent(): Intent? {
        val url = downloadUrl()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If the browser part has a launch intent, the link is first pinned to its package. If
        // that package cannot handle the link, the package is cleared so the next check accepts
        // any handler.
        if (Partner.BROWSER.installed(this)) {
            intent.setPackage(Partner.BROWSER.packageName)
            if (packageManager.resolveActivity(intent, 0) != null) return intent
            intent.setPackage(null)
        }
        // Returning null here both hides the page button and makes openSite show its toast.
        return if (packageManager.resolveActivity(intent, 0) != null) intent else null
    }

    /**
     * Адрес страницы словами, без https:// и http:// — для подсказки,
     * когда открыть ссылку нечем.
     */
    private fun siteWords(): String =
        getString(R.string.part_card_site_url)
            .removePrefix("https://").removePrefix("http://")

    private fun openSite() {
        // The intent is resolved again at click time, so a handler removed since the card was
        // built ends in the toast.
        val intent = siteIntent()
        if (intent == null) {
            toast(getString(R.string.part_card_site_none))
            return
        }
        try {
            startActivity(intent)
            DragonLog(this).event("part_site_opened", true, partner.packageName)
        } catch (e: Exception) {
            DragonLog(this).event("part_site_opened", false, e.javaClass.simpleName)
            toast(getString(R.string.part_card_site_none))
        }
    }

    /**
     * Состояние простыми словами; для BROKEN — отдельная строка.
     */
    private fun stateLine(state: PartState): String = when (state) {
        PartState.INSTALLED -> getString(R.string.parts_state_installed)
        // UPDATE_AVAILABLE shows the same text as INSTALLED.
        PartState.UPDATE_AVAILABLE -> getString(R.string.parts_state_installed)
        PartState.BROKEN -> getString(R.string.part_card_state_broken)
        PartState.NOT_INSTALLED -> getString(R.string.parts_state_missing)
    }

    /**
     * The when over the enum is exhaustive, so a new Partner constant needs its own about string
     * here before this compiles.
     */
    private fun aboutText(): String = getString(when (partner) {
        Partner.PLAYER -> R.string.parts_about_player
        Partner.FILES -> R.string.parts_about_files
        Partner.BROWSER -> R.string.parts_about_browser
    })

    /**
     * Что делать дальше, по состоянию. Для установленной части — пусто.
     * Для отсутствующей: если ссылку открыть нечем — адрес словами.
     */
    private fun nextStepText(state: PartState): String {
        val words = siteWords()
        return when (state) {
            PartState.INSTALLED, PartState.UPDATE_AVAILABLE -> ""
            PartState.BROKEN -> getString(R.string.part_card_next_broken)
            // With no handler for the link, the address in words is passed as the format argument,
            // so the user can type it by hand.
            PartState.NOT_INSTALLED -> if (siteIntent() == null)
                getString(R.string.part_card_next_missing_words, words)
            else
                getString(R.string.part_card_next_missing)
        }
    }

    private fun toast(text: String) =
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        // Явный extra: имя константы Partner ("PLAYER"/"FILES"/"BROWSER").
        const val EXTRA_PART = "part"

        // Stores partner.name, the exact key that partnerFromIntent compares against.
        fun intentFor(context: Context, partner: Partner): Intent =
            Intent(context, PartCardActivity::class.java)
                .putExtra(EXTRA_PART, partner.name)
    }
}
