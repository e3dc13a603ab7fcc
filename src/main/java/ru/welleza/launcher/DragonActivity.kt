package ru.welleza.launcher

import android.app.Activity
import android.view.KeyEvent
import ru.welleza.launcher.diag.SecretCode

/**
 * Базовый экран: ловит коды кнопок пульта для скрытых режимов.
 */
open class DragonActivity : Activity() {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (SecretCode.onKey(this, event)) return true
        return super.dispatchKeyEvent(event)
    }
}
