package com.draronex.app

import java.util.Locale

object BackupJob {
    /** 천 단위마다 쉼표를 넣어요: 1234 → "1,234". */
    fun fmt(n: Int): String = String.format(Locale.US, "%,d", n)
}
