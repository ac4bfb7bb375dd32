package com.draronex.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.DriveStub

/** A test's own HTTP server, for the answers that the Drive stand-in never gives. */
class FakeServer(handler: (HttpExchange, ByteArray) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> handler(ex, ex.requestBody.readBytes()); ex.close() }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

fun HttpExchange.reply(code: Int, body: String = "") = reply(code, body.toByteArray())
fun HttpExchange.reply(code: Int, body: ByteArray, length: Int = body.size) {
    sendResponseHeaders(code, if (length == 0) -1 else length.toLong())
    responseBody.use { it.write(body) }
}

class DriveTest {
    private val stub = DriveStub(0, "k")
    private val drive = Drive(stub.url() + "/exec", "k")

    init { System.setProperty("draronex.drive", stub.url()) }

    @After fun stop() = stub.stop()

    @Test fun tokenRefusalsBecomeMessages() {
        assertEquals("드라이브가 연결을 거부했어요",
            assertThrows(FatalError::class.java) { Drive(stub.url() + "/exec", "wrong").token(force = true) }.message)
        FakeServer { ex, _ -> ex.reply(200, "<html>sign in</html>") }.use {
            assertEquals("드라이브 연결 주소가 올바르지 않아요",
                assertThrows(FatalError::class.java) { Drive(it.url, "k").token() }.message)
        }
    }

    @Test fun retryRules() {
        val tokens = ArrayList<String>()
        assertEquals("ok", drive.retry { tk -> tokens.add(tk); if (tokens.size == 1) throw HttpError(401, "") else "ok" })
        assertNotEquals(tokens[0], tokens[1])
        var calls = 0
        val started = System.currentTimeMillis()
        assertEquals("드라이브 저장 공간이 가득 찼어요", assertThrows(FatalError::class.java) {
            drive.retry<Unit> { calls++; throw HttpError(403, "{\"reason\": \"storageQuotaExceeded\"}") }
        }.message)
        assertEquals(404, assertThrows(HttpError::class.java) { drive.retry<Unit> { calls++; throw HttpError(404, "") } }.code)
        assertEquals(2, calls)
        assertTrue(System.currentTimeMillis() - started < 900)
    }

    @Test fun listFollowsPages() {
        val pageTokens = ArrayList<String?>()
        FakeServer { ex, _ ->
            val q = ex.requestURI.query
            if (!q.contains("pageSize")) return@FakeServer ex.reply(200, "{\"token\": \"t\"}")
            pageTokens.add(Regex("pageToken=([^&]*)").find(q)?.groupValues?.get(1))
            ex.reply(200, if (pageTokens.size == 1) "{\"files\": [{\"id\": \"a\"}], \"nextPageToken\": \"p2\"}"
                          else "{\"files\": [{\"id\": \"b\", \"size\": \"7\"}]}")
        }.use {
            System.setProperty("draronex.drive", it.url)
            val files = Drive(it.url, "k").list("trashed = false")
            assertEquals(listOf("a", "b"), files.map { f -> f.id })
            assertEquals(7L, files[1].size)
            assertEquals(listOf(null, "p2"), pageTokens)
        }
    }

    @Test fun findOrCreateFolderFindsFirst() {
        val top = drive.findOrCreateFolder("DraroNex", null)
        assertEquals(top, drive.findOrCreateFolder("DraroNex", null))
        val phone = drive.findOrCreateFolder("O'Neil", top)
        assertNotEquals(top, phone)
        assertEquals(listOf(phone), drive.children(top).map { it.id })
    }

    @Test fun uploadOfSeveralChunksArrivesWholeAndDownloads() {
        val data = ByteArray(DriveUploadStream.CHUNK * 2 + 100) { (it * 31 % 251).toByte() }
        val sent = ArrayList<Long>()
        val up = DriveUploadStream(drive, drive.startUpload("b.zip", drive.findOrCreateFolder("d", null), "application/zip")) { sent.add(it) }
        up.use { it.write(data) }
        assertEquals(listOf(DriveUploadStream.CHUNK.toLong(), 2L * DriveUploadStream.CHUNK, data.size.toLong()), sent)
        assertArrayEquals(data, drive.download(up.fileId!!).use { it.readBytes() })
    }

    @Test fun partlyTakenChunkIsSentAgainFromWhereItStopped() {
        val got = ByteArrayOutputStream()
        FakeServer { ex, body ->
            val m = Regex("bytes (\\d+)-\\d+/(\\d+|\\*)").find(ex.requestHeaders.getFirst("Content-Range"))!!
            val skip = (got.size() - m.groupValues[1].toInt()).coerceAtLeast(0)
            // The first chunk is only half taken.
            val keep = if (got.size() == 0) body.size / 2 else body.size
            if (keep > skip) got.write(body, skip, keep - skip)
            if (got.size().toString() == m.groupValues[2]) return@FakeServer ex.reply(200, "{\"id\": \"z\"}")
            ex.responseHeaders.set("Range", "bytes=0-${got.size() - 1}")
            ex.reply(308)
        }.use {
            val data = ByteArray(DriveUploadStream.CHUNK + 10) { it.toByte() }
            val up = DriveUploadStream(Drive(it.url, "k"), it.url + "/s")
            up.use { s -> s.write(data) }
            assertEquals("z", up.fileId)
            assertArrayEquals(data, got.toByteArray())
        }
    }

    @Test fun expiredUploadSessionIsFatal() {
        for (code in listOf(404, 410)) FakeServer { ex, _ -> ex.reply(code) }.use {
            assertThrows(FatalError::class.java) { DriveUploadStream(Drive(it.url, "k"), it.url + "/s").use { s -> s.write(1) } }
        }
    }

    @Test fun brokenDownloadReopensAtTheByteReachedAndAMissingFileFailsAtOnce() {
        val started = System.currentTimeMillis()
        assertEquals(404, assertThrows(HttpError::class.java) { drive.download("missing").read() }.code)
        assertTrue(System.currentTimeMillis() - started < 900)
        val data = ByteArray(200_000) { (it % 97).toByte() }
        val ranges = ArrayList<String?>()
        FakeServer { ex, _ ->
            if (!ex.requestURI.query.contains("alt=media")) return@FakeServer ex.reply(200, "{\"token\": \"t\"}")
            val range = ex.requestHeaders.getFirst("Range")
            ranges.add(range)
            if (range == null) {
                // Sends half of the file, then drops the connection before the last chunk.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write(data, 0, data.size / 2)
                ex.responseBody.flush()
                throw IllegalStateException("connection dropped")
            }
            val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
            ex.reply(206, data.copyOfRange(from, data.size))
        }.use {
            System.setProperty("draronex.drive", it.url)
            assertArrayEquals(data, Drive(it.url, "k").download("f").use { s -> s.readBytes() })
            assertEquals(2, ranges.size)
            assertTrue(ranges[1]!!.matches(Regex("bytes=\\d+-")))
        }
    }
}
