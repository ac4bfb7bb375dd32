package com.draronex.app

import java.io.IOException
import java.io.InputStream

// 읽다가 끊기면 현재 위치부터 다시 열어 이어 읽는다. 지수 백오프(상한 30초),
// 8번 넘게 실패하면 예외를 던진다. 다시 열어도 소용없는 오류(FatalError, 재시도하지
// 않는 HTTP 오류)는 바로 던진다.
class DriveDownloadStream(
    private val drive: Drive,
    private val fileId: String,
) : InputStream() {
    private var cur: InputStream? = null
    private var pos = 0L

    /**
     * Reopens lazily at pos, through Drive.retry, after a failure has cleared cur.
     */
    private fun stream(): InputStream =
        cur ?: drive.openDownload(fileId, pos).also { cur = it }

    override fun read(): Int {
        val b = ByteArray(1)
        return if (read(b, 0, 1) <= 0) -1 else (b[0].toInt() and 0xff)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        var a = 0
        while (true) {
            try {
                val n = stream().read(b, off, len)
                // pos grows only by bytes delivered, so a reopen resumes exactly there.
                if (n > 0) pos += n.toLong()
                return n
            } catch (e: IOException) {
                if (e is FatalError || (e is HttpError && !e.retryable)) throw e
                try { cur?.close() } catch (_: Exception) {}
                cur = null
                if (++a > 8) throw e
                // a is incremented first, so waits are 2, 4, 8 and 16 s, then 30 s; the ninth
                // failure throws.
                Thread.sleep(minOf(30_000L, 1_000L shl a))
            }
        }
    }

    override fun close() {
        try { cur?.close() } catch (_: Exception) {}
        cur = null
    }
}
