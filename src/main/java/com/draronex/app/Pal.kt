/*
 * Holds ARGB colours with full alpha; toInt() turns each Long hex literal into the signed Int that
 * Android colour APIs take.
 */
package com.draronex.app

/** 앱 전체에서 쓰는 고정 색 팔레트예요. */
object Pal {
    const val BG = 0xFFFFFFFF.toInt()
    const val CANVAS = 0xFFF7F7F8.toInt()
    const val SURFACE = 0xFFF3F3F4.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val LINE = 0xFFE6E6E8.toInt()
    const val INK = 0xFF111111.toInt()
    const val SUB = 0xFF5E5E5E.toInt()
    const val HINT = 0xFF8E8E8E.toInt()
    const val PRIMARY = 0xFF3D7BFF.toInt()
    const val PRIMARY_SOFT = 0xFFEAF1FF.toInt()
    /**
     * ACCENT and ACCENT_SOFT are aliases, so changing PRIMARY or PRIMARY_SOFT also changes them.
     */
    const val ACCENT = PRIMARY
    const val ACCENT_SOFT = PRIMARY_SOFT
    const val KAKAO = 0xFFFEE500.toInt()
    const val GREEN = 0xFF12A46B.toInt()
    const val GREEN_SOFT = 0xFFE3F6EE.toInt()
    const val RED_SOFT = 0xFFFDECEC.toInt()
    const val RED = 0xFFE5484D.toInt()
    const val WARN_SOFT = 0xFFFEF3C7.toInt()
    const val WARN_INK = 0xFF8A5A00.toInt()
}
