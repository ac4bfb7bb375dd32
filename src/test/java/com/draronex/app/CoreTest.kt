package com.draronex.app

import android.graphics.Typeface
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val reader = DataReader(RuntimeEnvironment.getApplication())

    private fun contact(vararg kv: Pair<String, Any>, phones: List<Pair<String, Int>> = emptyList()) =
        JSONObject().apply {
            kv.forEach { put(it.first, it.second) }
            put("phones", JSONArray(phones.map { JSONObject().put("number", it.first).put("type", it.second) }))
            put("emails", JSONArray())
        }

    @Test fun vcfNameFieldsAndEscaping() {
        val vcf = reader.toVcf(JSONArray(listOf(
            contact("name" to "Kim, A;B\\C\nD"),
            contact("name" to "Lee Min", "given" to "Min", "family" to "Lee;J", "note" to "a,b"),
        )))
        assertTrue(vcf.contains("FN:Kim\\, A\\;B\\\\C\\nD\r\nN:;Kim\\, A\\;B\\\\C\\nD;;;\r\n"))
        assertTrue(vcf.contains("N:Lee\\;J;Min;;;\r\n"))
        assertTrue(vcf.contains("NOTE:a\\,b\r\n"))
        assertEquals(2, Regex("BEGIN:VCARD\r\nVERSION:3.0\r\n").findAll(vcf).count())
    }

    @Test fun vcfPhoneTypes() {
        val vcf = reader.toVcf(JSONArray(listOf(contact("name" to "P", phones = listOf(
            "1" to Phone.TYPE_HOME, "2" to Phone.TYPE_WORK, "3" to Phone.TYPE_MOBILE, "4" to Phone.TYPE_OTHER)))))
        assertTrue(vcf.contains("TEL;TYPE=HOME:1\r\nTEL;TYPE=WORK:2\r\nTEL;TYPE=CELL:3\r\nTEL;TYPE=VOICE:4\r\n"))
    }

    @Test fun workSendsEverySnapshotInOrderOnMainAndClearsOnlyWhenIdle() {
        val got = ArrayList<String>()
        val l: (Work.State) -> Unit = { assertTrue(Looper.myLooper() == Looper.getMainLooper()); got.add(it.title) }
        Work.listen(l)
        Thread { listOf("a", "b", "c").forEach { Work.set(Work.State(running = true, title = it)) } }.apply { start(); join() }
        assertTrue(got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a", "b", "c"), got)
        Work.clearFinished()
        assertEquals("c", Work.state.title)
        Work.set(Work.State(finished = true, title = "done"))
        Work.clearFinished()
        assertEquals("", Work.state.title)
        Work.unlisten(l)
    }

    @Test fun fontsComeFromTheAppsResources() {
        Fonts.init(RuntimeEnvironment.getApplication())
        listOf(Fonts.regular, Fonts.semi, Fonts.bold).forEach {
            assertNotSame(Typeface.DEFAULT, it); assertNotSame(Typeface.DEFAULT_BOLD, it)
        }
    }
}
