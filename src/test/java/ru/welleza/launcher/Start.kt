package ru.welleza.launcher

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import org.robolectric.shadows.ShadowInstrumentation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the launcher as the TV would: `mvn -q test -Dtest=Start -Dkeys=DPAD_RIGHT,DPAD_CENTER`.
 * Opens MainActivity through its HOME intent, presses the given remote keys, prints the visible
 * texts of the screen in front after each key and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private var front: Activity? = null

    @Test
    fun start() {
        // A TV has no touch mode: focus follows the remote.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setClassName("ru.welleza.launcher", MainActivity::class.java.name)
        front = Robolectric.buildActivity(MainActivity::class.java, home).setup().visible().get()
        settle()
        show("HOME")
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (name in keys) {
            val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
            // A dialog in front takes the keys, as on the TV.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                val event = KeyEvent(action, code)
                dialog()?.dispatchKeyEvent(event) ?: front!!.dispatchKeyEvent(event)
            }
            settle()
            follow()
            show(name)
        }
        val root = front!!.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog()?.window?.decorView?.let { d ->
            // The dialog is drawn centred over the screen, where the TV shows it.
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen.png")
    }

    /** An activity of this package that the front screen started becomes the front screen. */
    private fun follow() {
        val started = shadowOf(front!!).nextStartedActivity ?: return
        val component = started.component
        if (component == null || component.packageName != front!!.packageName) {
            println("→ started $started")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        front = Robolectric.buildActivity(cls, started).setup().visible().get()
        settle()
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(step: String) {
        println("── $step: ${front!!.javaClass.simpleName}")
        texts(front!!.window.decorView).forEach { println("  $it") }
        dialog()?.let { d ->
            println("  ── dialog")
            texts(d.window!!.decorView).forEach { println("    $it") }
        }
    }

    private fun marked(view: View) = view.isFocused || (view.parent as? AdapterView<*>)?.selectedView === view

    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }?.let { listOf(if (marked(view)) "> $it" else it) }
            ?: emptyList()
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
            ?: emptyList()
        // The focused or selected tile shows its texts marked, so the remote's place can be followed.
        return if (view !is TextView && view !is AdapterView<*> && marked(view))
            children.map { if (it.startsWith("> ")) it else "> $it" } else own + children
    }
}
