package com.draronex.app

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * 구글 드라이브 REST (Google Apps Script 가 토큰 발급, 앱이 직접 업로드).
 *
 * 원칙:
 * - 실패는 지수 백오프로 최대 6번까지 재시도. FatalError(복구 불가)는 바로 던짐.
 * - 다운로드 스트림은 끊기면 현재 위치부터 다시 열어 이어 읽음.
 * - 토큰은 프로세스 내에 40분간 캐시.
 */
class Drive(private val scriptUrl: String, private val key: String) {

    /**
     * Raw result of one chunk PUT: the HTTP status, the next byte offset Drive confirmed, and the
     * response body.
     */
    class Chunk(val code: Int, val received: Long, val body: String)

    private var token: String? = null
    private var tokenAt = 0L

    // 발급받은 토큰은 40분간 재사용. force 면 새로 받음.
    @Synchronized
    fun token(force: Boolean = false): String {
        // The cache window is 40 min = 2,400,000 ms. The method is synchronized, so concurrent
        // callers share one token.
        token?.let { if (!force && System.currentTimeMillis() - tokenAt < 40 * 60_000L) return it }
        val sep = if (scriptUrl.contains('?')) "&" else "?"
        val conn = conn("$scriptUrl${sep}key=${enc(key)}", "GET", null)
        // Redirects are enabled only for this script request; every other connection keeps them
        // off.
        conn.instanceFollowRedirects = true
        val code = conn.responseCode
        val res = readBody(conn)
        if (code != 200) throw HttpError(code, res)
        // A non-JSON reply becomes FatalError, which retry rethrows without waiting.
        val t = try {
            JSONObject(res).optString("token")
        } catch (_: Exception) {
            throw FatalError("드라이브 연결 주소가 올바르지 않아요")
        }
        if (t.isEmpty()) throw FatalError("드라이브가 연결을 거부했어요")
        token = t
        tokenAt = System.currentTimeMillis()
        return t
    }

    // 지수 백오프. 토큰 만료(401)는 한 번 새 토큰으로 즉시 재시도, 재시도 가능한
    // 실패와 끊김은 최대 6번까지 재시도. 403쿼터(저장공간 참)는 Fatal 로 바꿈.
    fun <T> retry(block: (String) -> T): T {
        // After the first 401, refreshed stays true, so every later attempt fetches a new token.
        var refreshed = false
        var a = 0
        while (true) {
            try { return block(token(refreshed)) }
            catch (e: FatalError) { throw e }
            catch (e: HttpError) {
                // The 401 refresh does not count toward the six retries.
                if (e.code == 401 && !refreshed) { refreshed = true; continue }
                if (e.code == 403 && e.body.contains("storageQuotaExceeded"))
                    throw FatalError("드라이브 저장 공간이 가득 찼어요")
                // Waits are 1, 2, 4, 8, 16 and 32 s (63 s in total); the seventh failure is
                // thrown.
                if (!e.retryable || a >= 6) throw e
                backoff(a); a++
            } catch (e: IOException) {                     // 끊김·타임아웃
                if (a >= 6) throw e
                backoff(a); a++
            }
        }
    }

    // 1s,2s,4s,...,최대 60초 후 재시도.
    private fun backoff(a: Int) = Thread.sleep(minOf(60_000L, 1_000L shl a))

    private fun conn(url: String, method: String, token: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = false
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    /**
     * Any read failure yields an empty body instead of an exception.
     */
    private fun readBody(c: HttpURLConnection): String = try {
        (if (c.responseCode >= 400) c.errorStream else c.inputStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
    } catch (_: IOException) { "" }

    // JSON 요청/응답. HTTP 오류·저장공간 에러는 위 규칙대로 던짐
    private fun json(method: String, url: String, payload: JSONObject? = null): JSONObject =
        retry { tk ->
            val c = conn(url, method, tk)
            if (payload != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                c.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val res = (if (code >= 400) c.errorStream else c.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            if (code !in 200..299) throw HttpError(code, res)
            // A blank 2xx body becomes an empty object rather than a parse error.
            if (res.isBlank()) JSONObject() else JSONObject(res)
        }

    // --- 목록 ---

    fun list(q: String): List<DriveFile> {
        val out = mutableListOf<DriveFile>()
        var page: String? = null
        do {
            val pageToken = page?.let { "&pageToken=${enc(it)}" } ?: ""
            // Follows nextPageToken until it is empty, collecting every page in memory, newest
            // first.
            val url = "$API/files?pageSize=1000&spaces=drive&orderBy=${enc("createdTime desc")}" +
                "&fields=${enc("nextPageToken,files(id,name,mimeType,createdTime,size)")}" +
                "&q=${enc(q)}$pageToken"
            val res = json("GET", url)
            val arr = res.optJSONArray("files") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                // Entries without a numeric size get 0.
                out.add(
                    DriveFile(
                        id = f.getString("id"),
                        name = f.optString("name"),
                        mime = f.optString("mimeType"),
                        created = f.optString("createdTime"),
                        size = f.optString("size").toLongOrNull() ?: 0L,
                    )
                )
            }
            page = res.optString("nextPageToken").ifEmpty { null }
        } while (page != null)
        return out
    }

    fun children(parent: String) =
        list("'$parent' in parents and trashed = false")

    /**
     * With duplicates, list order makes the newest folder win. A null parent means root.
     */
    fun findFolder(name: String, parent: String?): String? =
        list(
            "name = '${esc(name)}' and mimeType = '$FOLDER_MIME' " +
                "and '${parent ?: "root"}' in parents and trashed = false"
        ).firstOrNull()?.id

    /**
     * Lookup and creation are separate requests, so concurrent callers can each create a folder.
     */
    fun findOrCreateFolder(name: String, parent: String?): String =
        findFolder(name, parent)
            ?: json(
                "POST",
                "$API/files?fields=id",
                JSONObject()
                    .put("name", name)
                    .put("mimeType", FOLDER_MIME)
                    .put("parents", JSONArray().put(parent ?: "root")),
            ).getString("id")

    // --- 업로드 ---

    fun startUpload(name: String, parent: String, mime: String): String =
        retry { tk ->
            val c = conn("$UPLOAD/files?uploadType=resumable&fields=id", "POST", tk)
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            c.setRequestProperty("X-Upload-Content-Type", mime)
            c.outputStream.use {
                it.write(
                    JSONObject()
                        .put("name", name)
                        .put("parents", JSONArray().put(parent))
                        .toString()
                        .toByteArray()
                )
            }
            val code = c.responseCode
            if (code !in 200..299) throw HttpError(code, readBody(c))
            // A missing Location header throws IOException, which retry treats as retryable.
            c.getHeaderField("Location") ?: throw IOException("업로드 주소를 받지 못했어요")
        }

    // 재시도 안 함: 호출자가 준 range 그대로 전송하고
    // 드라이브가 실제로 받은 바이트 위치를 돌려줌.
    fun putChunk(session: String, data: ByteArray, len: Int, range: String): Chunk {
        // Sent without a token: the session URL alone addresses the upload.
        val c = conn(session, "PUT", null)
        c.doOutput = true
        // Fixed length means no chunked encoding; len 0 sends an empty body.
        c.setFixedLengthStreamingMode(len)
        c.setRequestProperty("Content-Range", range)
        c.outputStream.use { if (len > 0) it.write(data, 0, len) }
        val code = c.responseCode
        // Range: bytes=0-NNN (실제 수신) → 다음 offset = NNN+1
        val recv = c.getHeaderField("Range")
            ?.substringAfterLast('-')?.trim()?.toLongOrNull()?.plus(1) ?: 0L
        // Example: "bytes=0-262143" gives 262144; no Range header gives 0.
        return Chunk(code, recv, readBody(c))
    }

    // --- 다운로드 ---

    // from 부터 끝까지 (이어받기용). 2xx 응답이면 수용
    fun openDownload(fileId: String, from: Long): InputStream = retry { tk ->
        val c = conn("$API/files/$fileId?alt=media", "GET", tk)
        // Resumes at from; from = 0 requests the whole file.
        if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
        val code = c.responseCode
        if (code !in 200..299) throw HttpError(code, readBody(c))
        c.inputStream
    }

    // 끊기면 읽은 바이트 위치부터 다시 여는 스트림.
    fun download(fileId: String): InputStream = DriveDownloadStream(this, fileId)

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
    /**
     * Backslashes are escaped first so quote escapes aren't doubled: O'Neil becomes O\'Neil.
     */
    private fun esc(s: String): String = s.replace("\\", "\\\\").replace("'", "\\'")

    companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /** The system property draronex.drive, when set, stands in for the Google API host. */
        private val BASE get() = System.getProperty("draronex.drive") ?: "https://www.googleapis.com"
        private val API get() = "$BASE/drive/v3"
        private val UPLOAD get() = "$BASE/upload/drive/v3"
    }
}
