/*
 * Names the three font weights that label maps to Fonts typefaces.
 */
package com.draronex.app

enum class W { REGULAR, SEMI, BOLD }
