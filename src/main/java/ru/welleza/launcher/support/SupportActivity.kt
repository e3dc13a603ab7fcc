/*
 * Shows a support screen with a QR code, a status code and a site line, and sends a report after
 * the user confirms. Stored links are drawn at once. A background thread then fetches fresh links
 * and redraws through the same show method. Sending runs on its own thread behind a non-cancelable
 * wait dialog. The result is turned into a message on the UI thread.
 */
package ru.welleza.launcher.support

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import ru.welleza.launcher.DragonActivity
import ru.welleza.launcher.R
import ru.welleza.launcher.diag.StatusCode
import ru.welleza.launcher.log.DragonLog
import ru.welleza.launcher.theme.DragonTheme

// Экран «Помощь»: QR на чат поддержки, код статуса и адрес сайта.
// Сначала показываем сохранённые ссылки, свежие подгружаем в фоне.
class SupportActivity : DragonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        DragonTheme.apply(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        val status = StatusCode.of(this)
        findViewById<TextView>(R.id.supportCode).text = status.code
        // Drawing from the stored links first means the screen is filled before any network reply
        // arrives.
        show(SupportLink.cached(this), status)

        Thread {
            val links = SupportLink.refresh(applicationContext)
            // The refresh may finish after the screen is closed. The isFinishing check skips
            // touching views in that case.
            runOnUiThread { if (!isFinishing) show(links, status) }
        }.start()

        // Отправка отчёта — после подтверждения.
        findViewById<Button>(R.id.supportSend).setOnClickListener { askAndSend() }
    }

    private fun askAndSend() {
        AlertDialog.Builder(this)
            .setTitle(R.string.support_send)
            .setMessage(R.string.support_send_ask)
            .setPositiveButton(R.string.support_send_yes) { _, _ -> send() }
            .setNegativeButton(R.string.favorites_remove_no, null)
            .show()
    }

    // Отправляем в фоне, результат показываем на главном потоке.
    private fun send() {
        // The wait dialog cannot be dismissed by the user. It is only closed when the send thread
        // reports back.
        val wait = AlertDialog.Builder(this).setMessage(R.string.support_send_wait).setCancelable(false).show()
        Thread {
            // The report uses the stored links, not the freshly refreshed ones held by show.
            val links = SupportLink.cached(applicationContext)
            val result = SupportReport.send(applicationContext, links)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                wait.dismiss()
                // Failure reasons map to messages: "no_endpoint" gets its own text, any reason
                // starting with "http_" (such as "http_500") counts as refused, and everything
                // else, including unknown result types, is shown as offline.
                val text = when (result) {
                    is SupportReport.Result.Sent -> getString(R.string.support_send_ok, result.ticket)
                    is SupportReport.Result.TooOften -> getString(R.string.support_send_too_often, result.waitSeconds)
                    is SupportReport.Result.Failed -> when {
                        result.reason == "no_endpoint" -> getString(R.string.support_send_no_endpoint)
                        result.reason.startsWith("http_") -> getString(R.string.support_send_refused)
                        else -> getString(R.string.support_send_offline)
                    }
                    else -> getString(R.string.support_send_offline)
                }
                AlertDialog.Builder(this)
                    .setTitle(R.string.support_send)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }.start()
    }

    private fun show(links: SupportLink.Links, status: StatusCode.Status) {
        val qr = findViewById<ImageView>(R.id.supportQr)
        val hint = findViewById<TextView>(R.id.supportHint)
        val site = findViewById<TextView>(R.id.supportSite)

        // QR ведёт в чат поддержки с подставленным кодом статуса; под ним — адрес сайта.
        val chat = SupportLink.chatUrlFor(links, status.latinCode)
        // There are two ways to end up without a QR: an empty chat URL, or a null from QrPicture.
        // Both hide the image and switch the hint text.
        val picture = if (chat.isBlank()) null else QrPicture.of(chat, QR_SIZE_PX)
        if (picture != null) {
            qr.setImageBitmap(picture)
            qr.visibility = View.VISIBLE
            hint.setText(R.string.support_hint_qr)
        } else {
            qr.visibility = View.GONE
            hint.setText(R.string.support_hint_no_qr)
        }
        site.text = getString(R.string.support_site, links.help.removePrefix("https://"))

        // В журнал: встал ли QR и сколько в нём модулей.
        try {
            // modulesFor encodes the chat URL a second time just for this log line. Any logging
            // failure is swallowed so it cannot break the screen.
            DragonLog(this).event("support_screen", true,
                if (picture != null) "qr ${QrPicture.modulesFor(chat)} модулей" else "no_qr")
        } catch (e: Exception) { }
    }

    /**
     * The size is in raw pixels, not dp, so the QR's physical size varies with screen density.
     */
    private companion object {
        // Сторона QR в пикселях.
        const val QR_SIZE_PX = 600
    }
}
