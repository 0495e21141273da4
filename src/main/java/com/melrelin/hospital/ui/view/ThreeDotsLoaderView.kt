package com.melrelin.hospital.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.PI
import kotlin.math.sin

class ThreeDotsLoaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#00ACC1")
    }

    private var dotRadius = 14f     // px (set from dp in init)
    private var dotSpacing = 28f    // px
    private var bounceHeight = 26f  // px

    private var animator: ValueAnimator? = null
    private var animProgress = 0f

    fun setDotColor(colorInt: Int) {
        dotPaint.color = colorInt
        invalidate()
    }

    init {
        // convert dp defaults
        val d = resources.displayMetrics.density
        // Sizes are given in dp and scaled by screen density; at density 2 the radius is 11 px,
        // spacing 32 px and bounce 24 px.
        dotRadius = 5.5f * d
        dotSpacing = 16f * d
        bounceHeight = 12f * d
        // The animation runs from construction, before the view is attached.
        startAnimation()
    }

    private fun startAnimation() {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                animProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A detach cancels the animator, and a cancelled animator reports not started, so
        // reattaching builds a fresh one.
        if (animator == null || animator?.isStarted == false) startAnimation()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 the width is 6×11 + 2×32 + 40 = 170 px, with room for the three dots, two
        // gaps and a margin.
        val desiredWidth = ((dotRadius * 2) * 3 + dotSpacing * 2 + 40f).toInt() // padding base
        val desiredHeight = ((dotRadius * 2) + bounceHeight * 2 + 30f).toInt()
        val w = resolveSize(desiredWidth, widthMeasureSpec)
        val h = resolveSize(desiredHeight, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f

        // vertical offsets of the three dots relative to center
        val offsetY = FloatArray(3) { 0f }
        // The first 62% of each cycle is the staggered bounce. Dot i starts rising once t passes
        // i×0.22, and its half-sine arc peaks at localT 0.28 with height bounceHeight, so the third
        // dot lands at t 1, just as the rotation begins.
        val phaseLength = 0.62f // fraction of progress used for staggered bounce; rest for rotation
        if (animProgress <= phaseLength) {
            val t = animProgress / phaseLength
            for (i in 0 until 3) {
                val localT = (t - i * 0.22f).coerceIn(0f, 1f)
                if (localT > 0f && localT < 0.56f) {
                    val b = localT / 0.56f
                    offsetY[i] = -bounceHeight * sin(PI * b).toFloat()
                } else {
                    offsetY[i] = 0f
                }
            }
        }

        // Rotation: after the bounce phase the whole row rotates 360 degrees
        val rotationDegrees = if (animProgress <= phaseLength) {
            0f
        } else {
            // The last 38% of the cycle maps onto one full turn. Progress 0.81 gives r = 0.5,
            // which is 180°.
            val r = (animProgress - phaseLength) / (1f - phaseLength) // 0..1
            360 * r
        }

        // Save and restore keep the rotation from affecting anything drawn after this view.
        canvas.save()
        canvas.rotate(rotationDegrees, cx, cy)

        // draw dots
        val startX = cx - (dotRadius * 2 * 3 + dotSpacing * 2) / 2 + dotRadius
        for (i in 0 until 3) {
            val xx = startX + i * (dotRadius * 2 + dotSpacing)
            val yy = cy + offsetY[i]
            canvas.drawCircle(xx, yy, dotRadius, dotPaint)
        }

        canvas.restore()
    }
}
