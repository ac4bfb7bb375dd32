/*
 * Loads three typefaces once and keeps them for the whole app; any font that fails to load falls
 * back to a platform default.
 */
package com.draronex.app

import android.content.Context
import android.graphics.Typeface

object Fonts {
    lateinit var regular: Typeface
    lateinit var semi: Typeface
    lateinit var bold: Typeface

    fun init(ctx: Context) {
        // Later calls return at once, so only the first context's resources are ever read.
        if (::regular.isInitialized) return
        regular = try { ctx.resources.getFont(R.font.pretendard_regular) } catch (_: Exception) { Typeface.DEFAULT }
        semi = try { ctx.resources.getFont(R.font.pretendard_semibold) } catch (_: Exception) { Typeface.DEFAULT_BOLD }
        bold = try { ctx.resources.getFont(R.font.pretendard_bold) } catch (_: Exception) { Typeface.DEFAULT_BOLD }
    }
}
