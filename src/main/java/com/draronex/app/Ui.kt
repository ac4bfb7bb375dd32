/*
 * Builds the app's styled views in code. Extension functions on Context convert dp to pixels, make
 * GradientDrawable shapes and wrap them in ripple backgrounds, then return ready-configured
 * TextViews and LinearLayouts. Larger builders such as iconRow, stepHeader, chip and bubble are
 * made from the smaller ones, so typography is set once in label through Fonts and the W weight.
 * Several builders set LinearLayout params themselves, so their views expect a LinearLayout
 * parent.
 */
package com.draronex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// ── small dp + shape helpers ──────────────────────────────────────────
fun Context.dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
/**
 * Delegates to the float version, which adds 0.5 before truncating to round to the nearest pixel:
 * dp(16) at density 2.75 gives 44.5, which becomes 44.
 */
fun Context.dp(v: Int): Int = dp(v.toFloat())

/**
 * The stroke is applied only when strokePx is positive, so with the default 0 the shape has no
 * border and strokeColor is ignored.
 */
fun rounded(color: Int, radius: Float, strokePx: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply { setColor(color); cornerRadius = radius; if (strokePx > 0) setStroke(strokePx, strokeColor) }

fun oval(color: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

/**
 * Returns LinearLayout params, so the result fits only children of a LinearLayout; the defaults
 * give full width and content height.
 */
fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT, top: Int = 0, bottom: Int = 0) =
    LinearLayout.LayoutParams(w, h).apply { topMargin = top; bottomMargin = bottom }

// ── text ──────────────────────────────────────────────────────────────
fun Context.label(text: CharSequence, sizeSp: Float, color: Int = Pal.INK, weight: W = W.REGULAR, center: Boolean = false) = TextView(this).apply {
    // The textSize setter takes scaled pixels, so sizeSp follows the user's font-size setting.
    this.text = text; textSize = sizeSp; setTextColor(color); typeface = when (weight) { W.BOLD -> Fonts.bold; W.SEMI -> Fonts.semi; W.REGULAR -> Fonts.regular }
    // Text of 26sp or more gets tighter tracking (-0.025em instead of -0.015em), and line height
    // is 1.3 times the font's normal spacing.
    letterSpacing = if (sizeSp >= 26f) -0.025f else -0.015f; setLineSpacing(0f, 1.3f)
    if (center) gravity = Gravity.CENTER_HORIZONTAL
}

// ── buttons ───────────────────────────────────────────────────────────
private fun pressable(bg: GradientDrawable, dark: Boolean = false): RippleDrawable =
    RippleDrawable(ColorStateList.valueOf(if (dark) 0x33FFFFFF else 0x14000000), bg, null)

/**
 * A 999dp corner radius is more than half of any button's height, so the drawable always renders
 * as a pill.
 */
fun Context.bigButton(text: String, color: Int = Pal.INK, textColor: Int = Pal.BG, onClick: () -> Unit) = TextView(this).apply {
    this.text = text; textSize = 21f; setTextColor(textColor); typeface = Fonts.bold; letterSpacing = -0.02f
    gravity = Gravity.CENTER; minHeight = dp(64); setPadding(dp(20), dp(12), dp(20), dp(12))
    // The ripple is translucent white only when the fill is exactly the default near-black; any
    // other fill gets a faint black ripple, so the press stays visible on both.
    background = pressable(rounded(color, dp(999).toFloat()), color == Pal.INK); isClickable = true; setOnClickListener { onClick() }
}

/**
 * Same pill shape as bigButton, but white with a 1dp light grey border and the faint dark ripple.
 */
fun Context.outlineButton(text: String, onClick: () -> Unit) = TextView(this).apply {
    this.text = text; textSize = 18f; setTextColor(Pal.INK); typeface = Fonts.semi
    gravity = Gravity.CENTER; minHeight = dp(58); setPadding(dp(20), dp(10), dp(20), dp(10))
    background = pressable(rounded(Pal.CARD, dp(999).toFloat(), dp(1), Pal.LINE)); isClickable = true; setOnClickListener { onClick() }
}

fun Context.linkButton(text: String, onClick: () -> Unit) = TextView(this).apply {
    this.text = text; textSize = 16f; setTextColor(Pal.SUB); typeface = Fonts.regular
    // OR-ing the underline flag into the existing paint flags keeps the flags already set on the
    // paint.
    gravity = Gravity.CENTER; paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
    setPadding(dp(12), dp(14), dp(12), dp(14)); isClickable = true; setOnClickListener { onClick() }
}

// ── icon badge + cards ────────────────────────────────────────────────
fun Context.iconBadge(icon: Int, color: Int, sizeDp: Int, filled: Boolean = false) = FrameLayout(this).apply {
    // When not filled, the circle is the icon colour at alpha 31 of 255 (about 12 percent) and the
    // icon keeps the full colour. When filled, the circle is solid and the icon is tinted white.
    background = oval(if (filled) color else color.withAlpha(31))
    val iv = ImageView(this@iconBadge).apply {
        setImageResource(icon); imageTintList = ColorStateList.valueOf(if (filled) Pal.BG else color)
        // The icon takes 52 percent of the badge: sizeDp 44 gives 22.88dp, which dp then rounds to
        // whole pixels.
        val p = dp((sizeDp * 0.52f)); layoutParams = FrameLayout.LayoutParams(p, p, Gravity.CENTER)
    }
    addView(iv); layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

/**
 * border defaults to true only for exactly opaque white, so coloured cards have no outline unless
 * one is requested.
 */
fun Context.card(color: Int = Pal.CARD, padDp: Int = 20, border: Boolean = color == Pal.CARD) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(color, dp(24).toFloat(), if (border) dp(1) else 0, Pal.LINE)
    setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
}

fun Context.iconRow(icon: Int, color: Int, text: CharSequence, sizeSp: Float = 18f) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    addView(iconBadge(icon, color, 44))
    // Zero width with weight 1 makes the label take the space left after the 44dp badge and wrap
    // within it.
    addView(label(text, sizeSp).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(14) } })
}

fun Context.stepHeader(n: Int, text: CharSequence) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    addView(TextView(this@stepHeader).apply {
        this.text = n.toString(); textSize = 17f; typeface = Fonts.bold; setTextColor(Pal.BG); gravity = Gravity.CENTER
        // The number sits in a fixed 34dp circle whatever its digit count.
        background = oval(Pal.INK); layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
    })
    addView(label(text, 19f, weight = W.SEMI).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(12) } })
}

fun Context.chip(text: String, fg: Int = Pal.PRIMARY, bg: Int = Pal.PRIMARY_SOFT) = label(text, 14f, fg, W.SEMI).apply {
    background = rounded(bg, dp(999).toFloat()); setPadding(dp(12), dp(6), dp(12), dp(6))
}

fun Context.bubble(text: CharSequence) = label(text, 18f, Pal.INK).apply {
    background = rounded(Pal.SURFACE, dp(20).toFloat()); setPadding(dp(18), dp(14), dp(18), dp(14))
}

// ── colour util ───────────────────────────────────────────────────────
fun Int.withAlpha(a: Int): Int = (a shl 24) or (this and 0x00FFFFFF)
