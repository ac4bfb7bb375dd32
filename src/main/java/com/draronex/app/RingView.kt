/*
 * Shows a circular progress ring: a full track in the line color, a primary arc starting at 12
 * o'clock and sized by the fraction, and the percent centred inside. Before set() is called, or
 * when total is 0 or less, it shows a rotating 80-degree arc with a waiting label instead. The
 * animator turns spin from 0 to 360 every 1.6 s while the view is attached, but it only
 * invalidates in the spinner state.
 */
package com.draronex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.view.View
import android.view.animation.LinearInterpolator

// 원형 진행률 링. cur/total 로 갱신, total<=0 이면 회전 표시
class RingView(ctx: Context) : View(ctx) {
    private var fraction = 0f
    private var indeterminate = true
    private var spin = 0f
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val anim = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1600; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { spin = it.animatedValue as Float; if (indeterminate) invalidate() }
    }

    fun set(cur: Int, total: Int) {
        indeterminate = total <= 0
        // Clamped to 0..1: cur 3 of 4 gives 0.75, a 270° arc and "75%", while cur 5 of 4 shows
        // 100%.
        fraction = if (total > 0) (cur.toFloat() / total).coerceIn(0f, 1f) else 0f
        invalidate()
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }

    override fun onMeasure(w: Int, h: Int) {
        val s = MeasureSpec.getSize(w)
        // Height is the width capped at context.dp(230), which leaves a square area for the ring.
        setMeasuredDimension(MeasureSpec.getSize(w), minOf(s, context.dp(230)))
    }

    override fun onDraw(c: Canvas) {
        val s = height.toFloat()
        val stroke = context.dp(18).toFloat()
        // The ring's square has sides equal to the height and is centred horizontally, inset by
        // one stroke width on each side so the round-capped stroke stays inside the view.
        val rect = RectF((width - s) / 2 + stroke, stroke, (width + s) / 2 - stroke, s - stroke)
        p.strokeWidth = stroke
        p.color = Pal.LINE
        c.drawArc(rect, 0f, 360f, false, p)
        p.color = Pal.PRIMARY
        if (indeterminate) {
            c.drawArc(rect, spin - 90f, 80f, false, p)
            tp.textSize = context.dp(22).toFloat(); tp.color = Pal.SUB
            c.drawText("준비 중", rect.centerX(), rect.centerY() + context.dp(8), tp)
        } else {
            c.drawArc(rect, -90f, fraction * 360f, false, p)
            tp.textSize = context.dp(48).toFloat(); tp.color = Pal.INK
            c.drawText("${(fraction * 100).toInt()}%", rect.centerX(), rect.centerY() + context.dp(17), tp)
        }
    }
}
