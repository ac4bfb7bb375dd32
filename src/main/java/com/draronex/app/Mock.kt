package com.draronex.app

/**
 * Sealed, so a when over Screen, Dialog and Menu must handle all three. Each tap is an index into
 * that mock's own list.
 */
sealed class Mock {
    /** 제목과 줄이 있는 화면. [tap] = 탭할 줄(-1 = 없음),
     *  [tapMenu] = 메뉴 버튼([menuGlyph])을 탭할지 여부. */
    class Screen(
        val title: String,
        val rows: List<String>,
        val tap: Int = -1,
        val tapMenu: Boolean = false,
        val menuGlyph: String = "⋮",
    ) : Mock()

    /** 메시지와 버튼이 있는 대화상자. [tap] = 탭할 버튼. */
    class Dialog(val message: String, val buttons: List<String>, val tap: Int) : Mock()

    /** 메뉴 항목([items])이 열린 화면. [tap] = 탭할 항목. */
    class Menu(
        val title: String,
        val rows: List<String>,
        val items: List<String>,
        val tap: Int,
        val menuGlyph: String = "⋮",
    ) : Mock()
}
