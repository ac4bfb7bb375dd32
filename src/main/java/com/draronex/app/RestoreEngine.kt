package com.draronex.app

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.RawContacts
import android.provider.MediaStore
import android.provider.Telephony

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

import org.json.JSONArray
import org.json.JSONObject

class RestoreEngine(
    private val ctx: Context,
    private val onProgress: (label: String, sub: String, done: Int, total: Int) -> Unit
) {
    private val cr: ContentResolver = ctx.contentResolver
    /**
     * Counts are kept per category. A category that never occurred has no key, rather than a zero.
     */
    val restored = LinkedHashMap<Category, Int>()
    val skipped = LinkedHashMap<Category, Int>()
    val notes = ArrayList<String>()

    fun run(input: InputStream, cats: Set<Category>) {
        val mediaMeta = HashMap<String, JSONObject>()

        // A 64 KiB buffer is used over the archive stream.
        ZipInputStream(BufferedInputStream(input, 1 shl 16)).use { zis ->
            var entry = zis.nextEntry
            var mediaTotal = 0
            var mediaDone = 0
            var existingMedia: MutableSet<String>? = null

            while (entry != null) {
                val name = entry.name
                when {
                    name == "contacts.json" && Category.CONTACTS in cats ->
                        restoreContacts(JSONArray(readText(zis)))
                    name == "sms.json" && Category.SMS in cats ->
                        restoreSms(JSONArray(readText(zis)))
                    name == "calls.json" && Category.CALLS in cats ->
                        restoreCalls(JSONArray(readText(zis)))
                    // Media metadata is only indexed when media.json comes before the media/
                    // entries in the archive. Any media/ entry read earlier finds no metadata and
                    // is ignored.
                    name == "media.json" && (Category.PHOTOS in cats || Category.VIDEOS in cats) -> {
                        val list = JSONArray(readText(zis))
                        for (i in 0 until list.length()) {
                            val m = list.getJSONObject(i)
                            if (catOf(m) in cats) {
                                mediaMeta[m.getString("entry")] = m
                                mediaTotal++
                            }
                        }
                    }
                    // A media/ entry is processed only when it has metadata of a selected
                    // category. All other entries, and unknown names, are passed over by nextEntry
                    // without being read.
                    name.startsWith("media/") -> {
                        val m = mediaMeta[name]
                        if (m != null) {
                            val cat = catOf(m)
                            mediaDone++
                            onProgress("사진·동영상을 되돌리고 있어요",
                                BackupJob.fmt(mediaDone) + " / " + BackupJob.fmt(mediaTotal), mediaDone, mediaTotal)
                            // The device's existing media is queried once, on the first matching
                            // file. Archives without selected media never run the query.
                            val existing = existingMedia ?: loadExistingMedia().also { existingMedia = it }
                            // This must match the "name|size" format built in loadExistingMedia. A
                            // missing size becomes 0, for example "a.jpg|0".
                            val key = m.optString("name") + "|" + m.optLong("size")
                            if (existing.contains(key)) {
                                inc(skipped, cat)
                            } else if (restoreMediaFile(zis, m)) {
                                // Recording the key also skips a second copy of the same file
                                // later in the same archive.
                                existing.add(key)
                                inc(restored, cat)
                            } else {
                                inc(skipped, cat)
                            }
                        }
                    }
                }
                entry = zis.nextEntry
            }
        }
    }

    private fun catOf(m: JSONObject): Category =
        if (m.optString("kind") == "video") Category.VIDEOS else Category.PHOTOS

    private fun inc(map: MutableMap<Category, Int>, c: Category, n: Int = 1) {
        map[c] = (map[c] ?: 0) + n
    }

    /* ── contacts ── */

    private fun restoreContacts(arr: JSONArray) {
        onProgress("연락처를 확인하고 있어요", "", 0, 0)
        // Existing contacts are keyed as "display name|phoneKey(number)", and null parts become
        // empty.
        val seen = HashSet<String>()
        val seenName = HashSet<String>()
        cr.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, null)
            ?.use { c -> while (c.moveToNext()) seen.add((c.getString(0) ?: "") + "|" + DataReader.phoneKey(c.getString(1) ?: "")) }
        cr.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)
            ?.use { c -> while (c.moveToNext()) c.getString(0)?.let { seenName.add(it) } }

        val ops = ArrayList<ContentProviderOperation>()
        for (i in 0 until arr.length()) {
            // Progress is reported every 50 contacts, counting from 1.
            if (i % 50 == 0) onProgress("연락처를 되돌리고 있어요", BackupJob.fmt(i + 1) + " / " + BackupJob.fmt(arr.length()), i + 1, arr.length())
            val o = arr.getJSONObject(i)
            val name = o.optString("name")
            val phones = o.optJSONArray("phones") ?: JSONArray()
            val emails = o.optJSONArray("emails") ?: JSONArray()

            // A contact with phones counts as a duplicate if any one of its numbers matches an
            // existing name|phoneKey pair. A contact without phones needs a non-blank name that
            // already exists, so a contact with no name and no phones is always inserted.
            val dup = if (phones.length() > 0) {
                (0 until phones.length()).any { idx ->
                    val p = phones.getJSONObject(idx)
                    seen.contains(name + "|" + DataReader.phoneKey(p.optString("number")))
                }
            } else name.isNotBlank() && seenName.contains(name)
            if (dup) { inc(skipped, Category.CONTACTS); continue }

            // ref is the index of the raw contact insert within the current ops list. The data
            // rows point back to it, so a flush happens only after a whole contact has been added.
            val ref = ops.size
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build())
            if (name.isNotBlank()) {
                val b = contactsData(ref, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                if (o.has("given")) b.withValue(StructuredName.GIVEN_NAME, o.getString("given"))
                if (o.has("family")) b.withValue(StructuredName.FAMILY_NAME, o.getString("family"))
                ops.add(b.build())
            }
            for (i2 in 0 until phones.length()) {
                val p = phones.getJSONObject(i2)
                ops.add(contactsData(ref, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, p.optString("number"))
                    .withValue(Phone.TYPE, p.optInt("type", Phone.TYPE_MOBILE))
                    .withValue(Phone.LABEL, p.optString("label")).build())
            }
            for (i2 in 0 until emails.length()) {
                val e = emails.getJSONObject(i2)
                ops.add(contactsData(ref, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, e.optString("address"))
                    .withValue(Email.TYPE, e.optInt("type", Email.TYPE_HOME))
                    .withValue(Email.LABEL, e.optString("label")).build())
            }
            if (o.has("company") || o.has("title")) {
                ops.add(contactsData(ref, Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, o.optString("company"))
                    .withValue(Organization.TITLE, o.optString("title")).build())
            }
            if (o.has("note")) {
                ops.add(contactsData(ref, Note.CONTENT_ITEM_TYPE)
                    .withValue(Note.NOTE, o.getString("note")).build())
            }
            inc(restored, Category.CONTACTS)
            // The flush happens only after a complete contact, so one batch can exceed 300
            // operations by that contact's rows.
            if (ops.size > 300) { flushContacts(ops) }
        }
        flushContacts(ops)
    }

    private fun flushContacts(ops: ArrayList<ContentProviderOperation>) {
        if (ops.isNotEmpty()) {
            cr.applyBatch(ContactsContract.AUTHORITY, ops)
            ops.clear()
        }
    }

    private fun contactsData(ref: Int, mime: String) =
        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref)
            .withValue(ContactsContract.Data.MIMETYPE, mime)

    /* ── sms ── */

    private fun restoreSms(arr: JSONArray) {
        val defaultPkg = Telephony.Sms.getDefaultSmsPackage(ctx)
        // Only the default SMS app may write to the SMS provider. Otherwise the whole category is
        // dropped with a note, and nothing is counted as skipped.
        if (defaultPkg != ctx.packageName) {
            notes.add("문자는 기본 문자 앱으로 지정되지 않아서 되돌리지 못했어요.")
            return
        }
        onProgress("문자를 확인하고 있어요", "", 0, 0)
        val seen = HashSet<String>()
        cr.query(Telephony.Sms.CONTENT_URI, arrayOf(Telephony.Sms.DATE, Telephony.Sms.ADDRESS), null, null, null)
            ?.use { c -> while (c.moveToNext()) seen.add(c.getLong(0).toString() + "|" + (c.getString(1) ?: "")) }

        val batch = ArrayList<ContentValues>()
        for (i in 0 until arr.length()) {
            if (i % 200 == 0) onProgress("문자를 되돌리고 있어요", BackupJob.fmt(i + 1) + " / " + BackupJob.fmt(arr.length()), i + 1, arr.length())
            val o = arr.getJSONObject(i)
            val key = o.optLong("date").toString() + "|" + o.optString("address")
            if (seen.contains(key)) { inc(skipped, Category.SMS); continue }
            // Adding the key also skips repeated messages inside the backup itself, not just those
            // already on the device.
            seen.add(key)
            batch.add(ContentValues().apply {
                put(Telephony.Sms.ADDRESS, o.optString("address"))
                put(Telephony.Sms.BODY, o.optString("body"))
                put(Telephony.Sms.DATE, o.optLong("date"))
                put(Telephony.Sms.DATE_SENT, o.optLong("date_sent"))
                put(Telephony.Sms.TYPE, o.optInt("type", Telephony.Sms.MESSAGE_TYPE_INBOX))
                put(Telephony.Sms.READ, o.optInt("read", 1))
                put(Telephony.Sms.SEEN, 1)
            })
            inc(restored, Category.SMS)
            if (batch.size >= 200) flushSms(batch)
        }
        flushSms(batch)
    }

    private fun flushSms(batch: ArrayList<ContentValues>) {
        if (batch.isNotEmpty()) {
            cr.bulkInsert(Telephony.Sms.CONTENT_URI, batch.toTypedArray())
            batch.clear()
        }
    }

    /* ── calls ── */

    private fun restoreCalls(arr: JSONArray) {
        onProgress("통화 기록을 확인하고 있어요", "", 0, 0)
        val seen = HashSet<String>()
        cr.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.DATE, CallLog.Calls.NUMBER), null, null, null)
            ?.use { c -> while (c.moveToNext()) seen.add(c.getLong(0).toString() + "|" + (c.getString(1) ?: "")) }

        val batch = ArrayList<ContentValues>()
        for (i in 0 until arr.length()) {
            if (i % 200 == 0) onProgress("통화 기록을 되돌리고 있어요", BackupJob.fmt(i + 1) + " / " + BackupJob.fmt(arr.length()), i + 1, arr.length())
            val o = arr.getJSONObject(i)
            // Calls are deduplicated by the exact date in milliseconds plus the number string.
            val key = o.optLong("date").toString() + "|" + o.optString("number")
            if (seen.contains(key)) { inc(skipped, Category.CALLS); continue }
            seen.add(key)
            batch.add(ContentValues().apply {
                put(CallLog.Calls.NUMBER, o.optString("number"))
                put(CallLog.Calls.DATE, o.optLong("date"))
                put(CallLog.Calls.DURATION, o.optLong("duration"))
                put(CallLog.Calls.TYPE, o.optInt("type", CallLog.Calls.INCOMING_TYPE))
                put(CallLog.Calls.CACHED_NAME, o.optString("name"))
                // Restored calls are stored as old and already read.
                put(CallLog.Calls.NEW, 0)
                put(CallLog.Calls.IS_READ, 1)
            })
            inc(restored, Category.CALLS)
            if (batch.size >= 200) flushCalls(batch)
        }
        flushCalls(batch)
    }

    private fun flushCalls(batch: ArrayList<ContentValues>) {
        if (batch.isNotEmpty()) {
            cr.bulkInsert(CallLog.Calls.CONTENT_URI, batch.toTypedArray())
            batch.clear()
        }
    }

    /* ── media ── */

    private fun loadExistingMedia(): MutableSet<String> {
        val set = HashSet<String>()
        for (baseUri in listOf(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        )) {
            cr.query(baseUri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE),
                null, null, null)?.use { c ->
                while (c.moveToNext()) set.add(c.getString(0) + "|" + c.getLong(1))
            }
        }
        return set
    }

    /** 스트림에서 현재 엔트리를 끝까지 읽어 갤러리에 적재한다. true면 성공. */
    private fun restoreMediaFile(zis: ZipInputStream, m: JSONObject): Boolean {
        val isVideo = m.optString("kind") == "video"
        val collection = if (isVideo) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                         else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val defaultDir = if (isVideo) "Movies/Restored/" else "Pictures/Restored/"
        val allowed = if (isVideo) listOf("DCIM/", "Movies/", "Pictures/") else listOf("DCIM/", "Pictures/")
        // Only paths under the allowed top folders are kept. Anything else, such as "Download/x/"
        // or an empty path, goes to the default folder.
        val rel = m.optString("path").let { p -> if (allowed.any { p.startsWith(it) }) p else defaultDir }
        val mime = m.optString("mime").ifBlank { if (isVideo) "video/mp4" else "image/jpeg" }

        var uri = insertMedia(collection, m, mime, rel)
        // If the insert fails for the requested folder, it is retried once in the default folder.
        if (uri == null && rel != defaultDir) uri = insertMedia(collection, m, mime, defaultDir)
        // Returning false leaves the entry unread. The next nextEntry call skips the rest of it.
        if (uri == null) return false

        try {
            // This copies exactly the current zip entry, because ZipInputStream reports end of
            // stream at the entry boundary.
            cr.openOutputStream(uri)?.use { out -> zis.copyTo(out, 1 shl 16) }
                ?: throw IOException("쓰기 실패")
            // The item was inserted with IS_PENDING = 1. Clearing the flag only after the full
            // copy means a partial file is never published.
            cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return true
        } catch (e: Exception) {
            // The pending row is removed so no empty item is left behind. The exception is then
            // rethrown, which ends the whole run.
            try { cr.delete(uri, null, null) } catch (_: Exception) {}
            throw e
        }
    }

    private fun insertMedia(collection: android.net.Uri, m: JSONObject, mime: String, rel: String): android.net.Uri? = try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, m.optString("name"))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, rel)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            val dt = m.optLong("date_taken")
            // DATE_TAKEN is set only when positive, so a missing value (0) is left to the
            // provider.
            if (dt > 0) put(MediaStore.MediaColumns.DATE_TAKEN, dt)
        }
        cr.insert(collection, values)
    } catch (e: Exception) { null }

    /**
     * The entire entry is read into memory before it is parsed.
     */
    private fun readText(zis: ZipInputStream): String =
        String(zis.readBytes(), Charsets.UTF_8)

    companion object {
        fun readManifest(input: InputStream): JSONObject? {
            ZipInputStream(BufferedInputStream(input)).use { zis ->
                val e = zis.nextEntry ?: return null
                if (e.name != "manifest.json") return null
                val o = JSONObject(String(zis.readBytes(), Charsets.UTF_8))
                return if (o.optString("format") != "DraroNex") null else o
            }
        }
    }
}
