package com.draronex.app

import android.app.role.RoleManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.os.Process
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.MediaStore
import android.provider.Telephony
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowRoleManager
import stubs.PhoneProvider
import stubs.ShadowDefaultSms

fun zip(vararg entries: Pair<String, Any>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { z ->
        entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data as? ByteArray ?: data.toString().toByteArray()) }
    }
}.toByteArray()

/** Puts one contact on the phone stand-in: its raw contact, then each data row (data1, data2, …). */
fun ContentResolver.addContact(vararg rows: Pair<String, List<Any?>>) {
    val raw = ContentUris.parseId(insert(RawContacts.CONTENT_URI, ContentValues())!!)
    for ((mime, data) in rows) insert(Data.CONTENT_URI, ContentValues().apply {
        put("raw_contact_id", raw); put("mimetype", mime)
        data.forEachIndexed { i, v -> put("data${i + 1}", v?.toString()) }
    })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDefaultSms::class])
class PhoneTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cr get() = app.contentResolver

    @Before fun phone() { PhoneProvider.register() }

    private fun count(uri: android.net.Uri) = cr.query(uri, null, null, null, null)!!.use { it.count }

    private fun restore(vararg entries: Pair<String, Any>, cats: Set<Category> = Category.values().toSet()) =
        RestoreEngine(app) { _, _, _, _ -> }.apply { run(ByteArrayInputStream(zip(*entries)), cats) }

    @Test fun readContactsDedupesPhonesAndDropsContactsWithNothingToReach() {
        cr.addContact(StructuredName.CONTENT_ITEM_TYPE to listOf("Kim"),
            Phone.CONTENT_ITEM_TYPE to listOf("010-1234-5678", Phone.TYPE_MOBILE),
            Phone.CONTENT_ITEM_TYPE to listOf("+82 10 1234 5678", Phone.TYPE_HOME))
        cr.addContact(Organization.CONTENT_ITEM_TYPE to listOf("ACME", null, null, "CEO"), Note.CONTENT_ITEM_TYPE to listOf("n"))
        val read = DataReader(app).readContacts()
        assertEquals(1, read.length())
        assertEquals("Kim", read.getJSONObject(0).getString("name"))
        assertEquals("010-1234-5678", read.getJSONObject(0).getJSONArray("phones").getJSONObject(0).getString("number"))
        assertEquals(1, read.getJSONObject(0).getJSONArray("phones").length())
    }

    @Test fun contactsOnThePhoneAlreadyAreSkipped() {
        cr.addContact(StructuredName.CONTENT_ITEM_TYPE to listOf("Kim"), Phone.CONTENT_ITEM_TYPE to listOf("010-1234-5678", 2))
        cr.addContact(StructuredName.CONTENT_ITEM_TYPE to listOf("Lee"))
        fun c(name: String, vararg phones: String) = JSONObject().put("name", name)
            .put("phones", JSONArray(phones.map { JSONObject().put("number", it).put("type", 2) }))
        val engine = restore("contacts.json" to JSONArray(listOf(c("Kim", "+82 10 1234 5678"), c("Lee"), c("Park", "010-9999-0000"), c("Lee", "010-2222-3333"))))
        assertEquals(2, engine.restored[Category.CONTACTS])
        assertEquals(2, engine.skipped[Category.CONTACTS])
        assertEquals(4, count(android.provider.ContactsContract.Contacts.CONTENT_URI))
        assertEquals(listOf("Kim", "Lee", "Park", "Lee"), DataReader(app).readContacts().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } })
    }

    @Test fun smsIsWrittenOnlyAsTheDefaultSmsAppAndOnce() {
        val m = { date: Long -> JSONObject().put("address", "010").put("body", "hi $date").put("date", date).put("type", 1) }
        val sms = "sms.json" to JSONArray(listOf(m(1), m(1), m(2)))
        val refused = restore(sms)
        assertEquals(listOf("문자는 기본 문자 앱으로 지정되지 않아서 되돌리지 못했어요."), refused.notes)
        assertEquals(0, count(Telephony.Sms.CONTENT_URI))
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, app.packageName, Process.myUserHandle())
        val taken = restore(sms)
        assertEquals(2, taken.restored[Category.SMS])
        assertEquals(1, taken.skipped[Category.SMS])
        assertEquals(listOf("hi 1", "hi 2"), DataReader(app).readSms().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("body") } })
        // A draft without an address is on the phone already, as its backup says.
        cr.insert(Telephony.Sms.CONTENT_URI, ContentValues().apply { put("body", "draft"); put("date", 3L); put("type", 3) })
        val again = restore("sms.json" to DataReader(app).readSms())
        assertEquals(null, again.restored[Category.SMS])
        assertEquals(3, again.skipped[Category.SMS])
    }

    @Test fun mediaOutsideTheAllowedFoldersLandsInTheDefaultOneAndIsPublished() {
        val bytes = byteArrayOf(1, 2, 3)
        val meta = JSONObject().put("entry", "media/images/7_a.jpg").put("name", "a.jpg").put("path", "Download/x/")
            .put("mime", "image/jpeg").put("size", 3).put("kind", "image")
        val engine = restore("media.json" to JSONArray(listOf(meta)), "media/images/7_a.jpg" to bytes)
        assertEquals(1, engine.restored[Category.PHOTOS])
        val item = DataReader(app).listMedia(video = false).single()
        assertEquals("Pictures/Restored/", item.meta.getString("path"))
        assertEquals(3L, item.size)
        assertArrayEquals(bytes, cr.openInputStream(item.uri)!!.use { it.readBytes() })
        cr.query(item.uri, arrayOf(MediaStore.MediaColumns.IS_PENDING), null, null, null)!!.use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test fun readManifestKnowsOnlyThisAppsBackups() {
        val manifest = "manifest.json" to JSONObject().put("format", "DraroNex")
        assertNotNull(RestoreEngine.readManifest(ByteArrayInputStream(zip(manifest))))
        assertNull(RestoreEngine.readManifest(ByteArrayInputStream(zip("sms.json" to "[]", manifest))))
        assertNull(RestoreEngine.readManifest(ByteArrayInputStream(zip("manifest.json" to JSONObject().put("format", "Other")))))
    }
}
