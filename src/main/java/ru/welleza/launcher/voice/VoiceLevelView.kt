package ru.welleza.launcher.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

/**
 * Анимированная «осциллограмма» Дракона: несколько мельтешащих волновых линий,
 * амплитуда которых следует за громкостью микрофона. Цвет задаётся снаружи под тему.
 */
class VoiceLevelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Mode { IDLE, LISTENING, THINKING }

    private var mode: Mode = Mode.IDLE

    /** Цвет осциллограммы — акцент темы (задаётся снаружи). */
    private var color: Int = 0xFFFFCC00.toInt()

    fun setColor(value: Int) { color = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val path = Path()

    private var level = 0f      // сглаженный уровень 0..1
    private var target = 0f     // целевой уровень 0..1
    private var phase = 0f      // фаза бегущей волны

    /** Пушим RMS из распознавателя: (-2..10 дБ) -> 0..1. */
    fun onRms(db: Float) {
        // Maps -2 dB to 0, 4 dB to 0.5 and 10 dB to 1, clamping anything outside.
        target = ((db + 2f) / 12f).coerceIn(0f, 1f)
    }

    fun setMode(newMode: Mode) {
        // IDLE zeroes the target so the wave decays. invalidate() restarts drawing, because the
        // frame loop stops once idle and decayed.
        if (mode == newMode) return; mode = newMode; if (newMode == Mode.IDLE) target = 0f; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Skipping zero size also avoids dividing by w below.
        if (w <= 0 || h <= 0) return

        // В THINKING «дышим» по ровной амплитуде, в LISTENING тянемся к RMS.
        val goal = if (mode == Mode.THINKING) THINKING_LEVEL else target
        // Сглаживание: быстро вверх, плавно вниз.
        level += (goal - level) * if (goal > level) RISE else FALL

        val mid = h / 2f
        val maxAmp = h * 0.42f  // полувысота осциллограммы
        paint.strokeWidth = h * 0.055f

        // Несколько слоёв волн с разной частотой/фазой/альфой — «мельтешение».
        for (layer in 0 until LAYERS) {
            // Frequencies are 1.6, 2.5 and 3.4 cycles across the width.
            val freq = BASE_FREQ + layer * 0.9f
            // Amplitude scales by 1, 0.74 and 0.48 per layer, alpha by 255, 170 and 84.
            val amp = maxAmp * level * (1f - layer * 0.26f)
            val offset = phase * (1f + layer * 0.35f)
            paint.color = color
            paint.alpha = (255 * (1f - layer * 0.33f)).toInt().coerceIn(0, 255)

            path.reset()
            var x = 0f
            while (x <= w) {
                val t = x / w
                // Огибающая (сужает края до нуля) * синус несущей.
                val envelope = sin(PI * t).toFloat()
                val y = sin(t * freq * 2f * PI.toFloat() + offset) * amp * envelope + mid
                if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
                x += STEP
            }
            canvas.drawPath(path, paint)
        }

        // Анимация продолжается, пока режим не IDLE или уровень ещё не затух.
        if (mode != Mode.IDLE || level > 0.01f) {
            phase += 0.22f
            // Frames are scheduled only here. onRms() alone does not restart a stopped animation.
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        private const val LAYERS = 3
        private const val BASE_FREQ = 1.6f
        private const val STEP = 4f
        private const val RISE = 0.5f
        private const val FALL = 0.12f
        private const val THINKING_LEVEL = 0.26f
    }
}
