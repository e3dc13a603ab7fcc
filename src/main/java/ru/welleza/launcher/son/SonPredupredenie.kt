package ru.welleza.launcher.son

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import ru.welleza.launcher.R
import ru.welleza.launcher.assist.DragonAccessibilityService

// Предупреждение за минуту до срока сна: надпись поверх любого приложения
// через службу спецвозможностей, без неё — всплывающее сообщение.
object SonPredupredenie {

    private val handler = Handler(Looper.getMainLooper())
    private var okno: View? = null
    private var tost: Toast? = null

    fun pokazat(context: Context) {
        handler.post {
            zabyt()
            val tekst = context.getString(
                if (SonTaymer.deystvie(context) == SonTaymer.Deystvie.CHASY) R.string.son_preduprezhdenie_chasy
                else R.string.son_preduprezhdenie
            )
            if (!poverkh(tekst)) {
                tost = Toast.makeText(context.applicationContext, tekst, Toast.LENGTH_LONG).also { it.show() }
            }
            // The deadline takes the warning away; this only covers a timer cancelled meanwhile.
            handler.postDelayed(::zabyt, SonTaymer.PREDUPREDIT_ZA_MS)
        }
    }

    fun zabyt() {
        handler.removeCallbacksAndMessages(null)
        okno?.let { v ->
            try { (v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } catch (e: Exception) { }
        }
        okno = null
        tost?.cancel()
        tost = null
    }

    // Окно службы спецвозможностей видно поверх видео и не берёт фокус пульта.
    private fun poverkh(tekst: String): Boolean {
        val sluzhba = DragonAccessibilityService.okno() ?: return false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return false
        return try {
            val plotnost = sluzhba.resources.displayMetrics.density
            val v = TextView(sluzhba).apply {
                text = tekst
                textSize = 24f
                setTextColor(Color.WHITE)
                setBackgroundColor(0xCC202020.toInt())
                val p = (16 * plotnost).toInt()
                setPadding(p * 2, p, p * 2, p)
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                y = (48 * plotnost).toInt()
            }
            (sluzhba.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(v, lp)
            okno = v
            true
        } catch (e: Exception) { false }
    }
}
