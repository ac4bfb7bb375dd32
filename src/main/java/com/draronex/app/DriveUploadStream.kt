package com.draronex.app

import java.io.IOException
import java.io.OutputStream
import org.json.JSONObject

/**
 * 쓰인 바이트를 8 MiB 조각으로 모아 Drive 업로드 세션에 보내는 OutputStream.
 * 조각이 가득 차면 보내고, 남은 바이트는 close에서 마지막 조각으로 보내요.
 * 실패하면 상태 질의로 서버가 받아들인 위치를 맞춘 뒤 그 위치부터 다시 보내요.
 */
class DriveUploadStream(
    private val drive: Drive,
    private val session: String,
    private val onSent: (Long) -> Unit = {},
) : OutputStream() {

    companion object {
        const val CHUNK = 8 * 1024 * 1024  // 8 MiB
    }

    private val buf = ByteArray(CHUNK)
    private var len = 0
    private var offset = 0L
    private var closed = false
    private val one = ByteArray(1)

    /** 업로드가 끝나면 Drive가 돌려준 파일 id예요. */
    var fileId: String? = null
        private set

    /** 서버가 받아들인 끝 위치 + 아직 보내지 않은 이 스트림의 바이트 수. */
    val totalBytes: Long get() = offset + len

    // Goes through the bulk write so chunking happens in one place.
    override fun write(b: Int) { one[0] = b.toByte(); write(one, 0, 1) }

    override fun write(b: ByteArray, off: Int, n: Int) {
        var o = off
        var remaining = n
        while (remaining > 0) {
            val t = minOf(remaining, CHUNK - len)
            System.arraycopy(b, o, buf, len, t)
            len += t; o += t; remaining -= t
            if (len >= CHUNK) send(final = false)
        }
    }

    override fun close() {
        // close is idempotent, so a second call sends nothing.
        if (closed) return
        closed = true
        send(final = true)
    }

    override fun flush() {}

    private fun send(final: Boolean) {
        var tries = 0
        while (true) {
            val end = offset + len
            val range = if (final && len == 0) "bytes */$end"
                        else if (final) "bytes $offset-${end - 1}/$end"
                        else "bytes $offset-${end - 1}/*"
            val r = try {
                drive.putChunk(session, buf, len, range)
            } catch (e: IOException) {
                if (++tries > 10) throw e
                // Backoff doubles per try: try 1 waits 2 s, try 5 waits 32 s, and tries 6 and up
                // are capped at 60 s.
                Thread.sleep(minOf(60_000L, 1000L shl minOf(tries, 6)))
                // 서버가 받아들인 위치를 맞춰요; 그 사이 업로드가 끝났으면 그만둬요.
                if (!syncStatus(final)) return
                continue
            }
            when {
                r.code == 200 || r.code == 201 -> {
                    // A body without an id, or that fails to parse, sets fileId to "", not null.
                    fileId = try { JSONObject(r.body).optString("id") } catch (_: Exception) { "" }
                    offset = end
                    len = 0
                    onSent(end)
                    return
                }
                r.code == 308 -> {
                    // 부분 수락: Drive가 실제로 받은 길이만큼만 조각에서 떼요.
                    // 최종 조각은 Drive가 전부 받을 때까지 계속 보내요.
                    accept(r.received)
                    tries++
                    if (!final && len < CHUNK) return
                    if (tries > 50) throw IOException("업로드가 더 진행되지 않아요")
                }
                r.code == 404 || r.code == 410 -> {
                    // 업로드 세션을 더 쓸 수 없어요.
                    throw FatalError("업로드 시간이 만료됐어요. 다시 시도해 주세요")
                }
                r.code == 408 || r.code == 429 || r.code >= 500 -> {
                    // 일시 오류: 기다렸다가 위치를 맞추고 다시 보내요.
                    if (++tries > 10) throw HttpError(r.code, r.body)
                    Thread.sleep(minOf(60_000L, 1000L shl minOf(tries, 6)))
                    if (!syncStatus(final)) return
                }
                else -> {
                    // 그 밖의 오류는 재시도하지 않아요.
                    throw HttpError(r.code, r.body)
                }
            }
        }
    }

    /** 서버가 받아들인 끝(exclusive). 조각에서 방금 받아들인 바이트를 떼요. */
    private fun accept(received: Long) {
        // received is an exclusive end. Clamping to 0..len never moves offset backwards or past
        // buffered bytes. For example, offset 100, len 50, received 120 drops 20 bytes and keeps
        // 30.
        val n = (received - offset).coerceIn(0, len.toLong()).toInt()
        if (n > 0) {
            System.arraycopy(buf, n, buf, 0, len - n)
            len -= n
            offset += n
            onSent(offset)
        }
    }

    /**
     * 업로드 상태를 질의해 서버가 받아들인 위치를 맞춰요. 업로드가 이미
     * 끝났으면(fileId 설정) false, 계속 보내야 하면 true를 돌려줘요.
     * 질의가 실패해도 true예요.
     */
    private fun syncStatus(final: Boolean): Boolean {
        try {
            val st = drive.putChunk(session, buf, 0,
                if (final) "bytes */${offset + len}" else "bytes */*")
            if (st.code == 200 || st.code == 201 || st.code == 308) {
                if (st.code == 200 || st.code == 201) {
                    fileId = try { JSONObject(st.body).optString("id") }
                             catch (_: Exception) { "" }
                    offset += len
                    len = 0
                    return false  // 업로드 끝남 — 더 보내지 않아요
                }
                accept(st.received)
                return true
            }
        } catch (_: IOException) { }
        return true
    }
}
