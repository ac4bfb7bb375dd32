/*
 * Draws a guide phone mockup for one of three Mock kinds and animates a pulsing tap marker over
 * the spot to press. An endlessly repeating 0-to-1 animator runs only while the view is attached;
 * on each frame it stores pulse and invalidates. draw() parks the canvas in canvasRef so that
 * text() can paint without a canvas argument, which means text() draws only during a draw pass.
 * onDraw clips to the view, paints the body, screen and status bar, then branches on the Mock
 * kind. drawList renders the list backdrop and returns the tap centre, and tapMark draws the
 * marker from the current pulse. All geometry scales from a design 300 units wide.
 */
package com.draronex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.animation.LinearInterpolator

// 안내용 폰 모형을 직접 그리는 뷰 — 누를 곳에 맥동하는 누름 표시
class PhoneMockView(ctx: Context, private val mock: Mock) : View(ctx) {
    /**
     * Animation phase in 0..1; as it rises, tapMark pushes the outer ring outward and fades it.
     */
    private var pulse = 0f
    /**
     * One paint serves every shape draw, so each step sets its own color (and style where it
     * matters) before drawing.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by text(), the button measurement and the dialog StaticLayout; each user resets size,
     * color and typeface before relying on it.
     */
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1400; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    override fun onDetachedFromWindow() { anim.cancel(); super.onDetachedFromWindow() }
    /**
     * Width takes the whole spec, and height is 0.92 of that width capped at context.dp(290). For
     * example, a 600px spec with a larger cap gives 600 × 552.
     */
    override fun onMeasure(w: Int, h: Int) {
        val mw = minOf(MeasureSpec.getSize(w), context.dp(290)).toFloat()
        setMeasuredDimension(MeasureSpec.getSize(w), (mw * 0.92f).toInt())
    }
    override fun onDraw(c: Canvas) {
        // Uses the same capped width as onMeasure, so in a wider view the phone is centred
        // horizontally.
        val size = minOf(width, context.dp(290)).toFloat()
        val unit = size / 300f // 폭 300 단위 기준 배율
        c.save()                               // 뷰 밖으로 그리지 않게 잘라냄
        c.clipRect(0f, 0f, width.toFloat(), height.toFloat())
        val phoneLeft = (width - size) / 2f
        // The bottom runs 60 units past the view, and the clip hides the lower rounded corners so
        // the phone looks cut off.
        val phone = RectF(phoneLeft, 0f, phoneLeft + size, height + unit * 60f)
        p.style = Paint.Style.FILL; p.color = 0xFF2A2B30.toInt()
        c.drawRoundRect(phone, unit * 38f, unit * 38f, p)   // 폰 몸체
        val screen = RectF(phone.left + unit * 9f, unit * 9f, phone.right - unit * 9f,
            phone.bottom)              // 아래쪽은 뷰 밖까지 이어져 잘려 나감
        p.color = 0xFFF7F7F9.toInt()
        c.drawRoundRect(screen, unit * 30f, unit * 30f, p)
        // 상태바
        text("12:30", screen.left + unit * 26f, screen.top + unit * 24f, 11f * unit, Pal.INK, true)
        p.color = Pal.INK
        c.drawCircle(screen.right - unit * 28f, screen.top + unit * 20f, unit * 3.5f, p)  // 상태 아이콘
        c.drawRect(screen.right - unit * 50f, screen.top + unit * 16f, screen.right - unit * 38f, screen.top + unit * 24f, p)  // 상태 아이콘
        val top = screen.top + unit * 36f

        when (val m = mock) {
            is Mock.Screen -> {
                // drawList returns (0, 0) when no row is selected and the menu is not tapped, so
                // the x > 0 check skips the marker.
                val tapXY = drawList(c, screen, top, unit, m.title, m.rows, m.tap, m.menuGlyph, m.tapMenu)
                if (tapXY.first > 0) tapMark(c, tapXY.first, tapXY.second, unit)
            }
            is Mock.Menu -> {
                // 배경 목록 위에 메뉴 상자 — 테두리 없이 배경과의 농도 차로만 구분
                drawList(c, screen, top, unit, m.title, m.rows, -1, m.menuGlyph, false)
                val mw = unit * 176f
                val rh = unit * 46f
                val pad = unit * 12f       // 화면 가장자리와 상자 아래쪽 여백
                val inset = unit * 6f      // 선택 하이라이트가 상자 모서리에 닿지 않게
                // Box height is items × 46 units plus the 6-unit top inset and the 12-unit bottom
                // pad; with 3 items at unit 1 that gives 156.
                val box = RectF(screen.right - mw - pad, top + inset,
                    screen.right - pad, top + inset + m.items.size * rh + pad)
                p.color = 0x22000000
                c.drawRoundRect(RectF(box.left, box.top + unit * 3f, box.right, box.bottom + unit * 3f), unit * 18f, unit * 18f, p) // 그림자
                p.color = Pal.CARD
                c.drawRoundRect(box, unit * 18f, unit * 18f, p)
                m.items.forEachIndexed { i, it ->
                    val iy = box.top + inset + i * rh
                    if (i == m.tap) {                       // 선택 하이라이트도 테두리 없이 밝기 차로만 — 상자 폭 안에 유지
                        p.color = Pal.PRIMARY_SOFT
                        c.drawRoundRect(RectF(box.left + inset, iy, box.right - inset, iy + rh), pad, pad, p)
                    }
                    text(it, box.left + unit * 18f, iy + rh / 2 + unit * 5.5f, 15f * unit,
                        Pal.INK, i == m.tap, mw - unit * 30f)
                }
                // 선택 항목 위에 누름 표시
                val ty = box.top + inset + m.tap * rh + rh / 2
                // Marker x sits 55% across the box, and y is the centre of row m.tap, measured
                // from box.top the same way as the highlight.
                tapMark(c, box.left + mw * 0.55f, ty, unit)
            }
            is Mock.Dialog -> {
                // 빈 목록을 그린 뒤 위에 어두운 판을 덮음
                drawList(c, screen, top, unit, "", listOf("", "", "", ""), -1, "", false)
                p.color = 0x73000000
                c.drawRect(screen, p)
                val w = screen.width() - unit * 28f
                val left = screen.left + unit * 14f
                val txtSize = unit * 15f
                tp.textSize = txtSize; tp.typeface = Typeface.DEFAULT_BOLD; tp.color = Pal.INK
                val layout = StaticLayout.Builder.obtain(m.message, 0, m.message.length, tp, (w - unit * 40f).toInt())
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.15f).build()
                val bh = unit * 42f             // 버튼 높이
                val titleH = unit * 22f
                val gapLT = unit * 12f        // 로고와 메시지 사이
                val gapMB = unit * 16f             // 메시지와 버튼 사이
                // Stacks title space, the 30-unit logo badge, a gap, the wrapped message, a gap,
                // one 42-unit row per button and a final gap, so the card grows with the message's
                // line count.
                val total = titleH + unit * 30f + gapLT + layout.height + gapMB + m.buttons.size * bh + gapLT
                // Shadows the outer top, so the card is anchored 14 units above the view's bottom
                // edge and grows upward.
                val top = height - unit * 14f - total
                val rr = RectF(left, top, left + w, top + total)
                p.color = Pal.CARD
                c.drawRoundRect(rr, unit * 24f, unit * 24f, p)
                p.color = Pal.PRIMARY   // 상단 중앙 로고 배지
                c.drawCircle(rr.centerX(), top + titleH + unit * 15f, unit * 15f, p)
                text("☁", rr.centerX() - unit * 7.5f, top + titleH + unit * 20.5f, 15f * unit, Pal.BG, false)
                c.save()
                // Moves the origin to the message slot 20 units inside the card, because
                // StaticLayout draws at (0, 0) with width w − 40 units.
                c.translate(left + unit * 20f, top + titleH + unit * 30f + gapLT)
                // The layout draws with tp, which text() above left white and regular.
                tp.color = Pal.INK; tp.typeface = Typeface.DEFAULT_BOLD
                layout.draw(c)
                c.restore()
                var by = top + titleH + unit * 30f + gapLT + layout.height + gapMB
                // Stays 0 when no button index equals m.tap.
                var tapY = 0f
                m.buttons.forEachIndexed { i, btn ->
                    if (i == m.tap) {
                        p.color = Pal.PRIMARY_SOFT
                        c.drawRoundRect(RectF(left + unit * 14f, by + unit * 3f, rr.right - unit * 14f, by + bh - unit * 3f), unit * 20f, unit * 20f, p)
                        tapY = by + bh / 2
                    }
                    tp.textSize = txtSize; tp.typeface = if (i == m.tap) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    // Size and weight are set first so the measured width matches what text() then
                    // draws, which centres the label on the card.
                    val tw = tp.measureText(btn)
                    text(btn, rr.centerX() - tw / 2, by + bh / 2 + unit * 5.5f, 15f * unit, Pal.PRIMARY, i == m.tap)
                    by += bh
                }
                tapMark(c, rr.centerX() + unit * 50f, tapY, unit)   // 선택 버튼 위 누름 표시
            }
        }
        c.restore()
    }

    // 목록 화면 — 제목바·항목 셀·선택 하이라이트
    // 빈 항목은 글자 대신 회색 막대로 그림
    // 선택 중심을 돌려줘, 누름 표시가 그 위에 정확히 놓이게
    private fun drawList(c: Canvas, screen: RectF, startTop: Float, unit: Float, title: String,
                         rows: List<String>, tap: Int, menuGlyph: String, tapMenu: Boolean): Pair<Float, Float> {
        var top = startTop
        if (title.isNotEmpty()) {
            text("‹", screen.left + unit * 18f, top + unit * 30f, 26f * unit, Pal.INK)
            text(title, screen.left + unit * 44f, top + unit * 28f, 18f * unit, Pal.INK, true, screen.width() - unit * 100f)
        }
        if (menuGlyph.isNotEmpty()) {
            text(menuGlyph, screen.right - unit * 34f, top + unit * 29f, 20f * unit, Pal.INK, true)
        }
        // 항목 셀 높이
        val rh = unit * 50f
        top += rh // 제목바 아래에서 목록 시작
        var tapX = 0f; var tapY = 0f
        rows.forEachIndexed { i, txt ->
            val rr = RectF(screen.left + unit * 12f, top, screen.right - unit * 12f, top + rh - unit * 6f)
            p.color = if (i == tap) Pal.PRIMARY_SOFT else Pal.CARD
            c.drawRoundRect(rr, unit * 14f, unit * 14f, p)   // 테두리 0 — 배경과의 농도 차로만 구분
            if (txt.isEmpty()) {   // 빈 항목은 글자 대신 옅은 회색 막대
                p.color = 0xFFE9E9EE.toInt()
                c.drawRoundRect(RectF(rr.left + unit * 16f, rr.centerY() - unit * 5f, rr.left + rr.width() * 0.55f, rr.centerY() + unit * 5f),
                    unit * 5f, unit * 5f, p)
            } else {
                text(txt, rr.left + unit * 16f, rr.centerY() + unit * 5.5f, 15f * unit,
                    Pal.INK, i == tap, rr.width() - unit * 30f)
            }
            if (i == tap) {
                tp.textSize = 15f * unit
                // The marker lands 10 units right of the label's middle, with the width capped at
                // 60% of the cell so long labels don't push it past the ellipsized text. For
                // example, at unit 1 with a label 80 wide, tapX = left + 16 + 40 + 10.
                val tw = minOf(tp.measureText(txt), rr.width() * 0.6f)
                tapX = rr.left + unit * 16f + tw / 2 + unit * 10f
                tapY = rr.centerY()
            }
            top += rh
        }
        // A menu tap replaces any row position with the spot of the menu glyph near the title
        // bar's right edge.
        if (tapMenu) { tapX = screen.right - unit * 30f; tapY = startTop + unit * 22f }
        return tapX to tapY
    }

    // 기본 서체, bold 이면 굵게
    // 길이를 넘으면 … 처리. maxW<=0 이면 자르지 않음
    private fun text(s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false, maxW: Float = 0f) {
        tp.textSize = size; tp.color = color
        tp.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val txt = if (maxW > 0f) TextUtils.ellipsize(s, tp, maxW, TextUtils.TruncateAt.END).toString() else s
        // Safe call: outside a draw() pass canvasRef is null, and the text is dropped without
        // drawing.
        canvasRef?.drawText(txt, x, y, tp)
    }
    // 그리는 동안 넘어온 캔버스를 잠깐 들고 있다 텍스트에 씀(그리기는 단일 스레드)
    private var canvasRef: Canvas? = null
    /**
     * Set before super.draw so that the text() calls inside onDraw use the same canvas, then
     * cleared afterward.
     */
    override fun draw(canvas: Canvas) { canvasRef = canvas; super.draw(canvas); canvasRef = null }

    /**
     * Draws a halo with alpha 102 and radius 13 units, a solid 6-unit dot and a stroked ring. At
     * pulse 0.5 the ring's radius is 23 units and its alpha is 127.
     */
    private fun tapMark(c: Canvas, x: Float, y: Float, unit: Float) {
        p.style = Paint.Style.FILL
        p.color = Pal.PRIMARY.withAlpha(102); c.drawCircle(x, y, unit * 13f, p)
        p.color = Pal.PRIMARY; c.drawCircle(x, y, unit * 6f, p)
        // 중심에서 바깥으로 퍼지며 사라지는 링
        p.style = Paint.Style.STROKE; p.strokeWidth = unit * 3f
        p.color = Pal.PRIMARY.withAlpha(((1f - pulse) * 255).toInt())
        c.drawCircle(x, y, unit * 13f + unit * 20f * pulse, p)
        // Restores fill style, since the other shape draws that use p set only the color.
        p.style = Paint.Style.FILL
    }
}
