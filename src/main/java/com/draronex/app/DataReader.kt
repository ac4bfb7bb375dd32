package com.draronex.app

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads device contacts, SMS, call log and media listings through the content resolver. When a
 * query returns a null cursor, the result is just empty.
 */
class DataReader(ctx: Context) {
    private val cr = ctx.contentResolver

    // ---- Contacts ----
    fun readContacts(): JSONArray {
        val byId = LinkedHashMap<Long, JSONObject>()
        val proj = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Organization.TITLE,
        )
        // Data holds one row per data item. Sorting by contact id keeps each contact's rows
        // together, and the LinkedHashMap keeps contacts in first-seen order.
        val c = cr.query(ContactsContract.Data.CONTENT_URI, proj, null, null, "contact_id ASC")
        c?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                // A row with no mimetype is skipped before any contact entry is made for it.
                val mime = it.getString(1) ?: continue
                // The first row of a contact sets the display name. A later StructuredName row may
                // overwrite it.
                val obj = byId.getOrPut(id) {
                    JSONObject()
                        .put("name", it.getString(2) ?: "")
                        .put("phones", JSONArray())
                        .put("emails", JSONArray())
                }
                // The Phone column constants alias the generic data columns, so each index means
                // something different per mimetype. Index 3 is DATA1 (number, address, display
                // name, company, note). Index 4 is DATA2 (type, given name). Index 5 is DATA3
                // (label, family name). Index 6 is DATA4 (title).
                when (mime) {
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        // The continue comes after getOrPut, so a contact whose only phone is
                        // blank still gets an entry.
                        val number = it.getString(3)?.takeIf { s -> s.isNotBlank() } ?: continue
                        val phones = obj.getJSONArray("phones")
                        // de-dupe by last 8 digits
                        val key = number.filter { ch -> ch.isDigit() }.takeLast(8)
                        var dup = false
                        for (i in 0 until phones.length()) {
                            val k = phones.getJSONObject(i).optString("number")
                                .filter { ch -> ch.isDigit() }.takeLast(8)
                            if (k == key) { dup = true; break }
                        }
                        if (!dup) phones.put(JSONObject()
                            .put("number", number)
                            .put("type", it.getInt(4))
                            .put("label", it.getString(5) ?: ""))
                    }
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                        val addr = it.getString(3)?.takeIf { s -> s.isNotBlank() } ?: continue
                        val emails = obj.getJSONArray("emails")
                        var dup = false
                        for (i in 0 until emails.length()) {
                            if (emails.getJSONObject(i).optString("address").equals(addr, true)) { dup = true; break }
                        }
                        if (!dup) emails.put(JSONObject().put("address", addr).put("type", it.getInt(4)).put("label", it.getString(5) ?: ""))
                    }
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        it.getString(3)?.takeIf { s -> s.isNotBlank() }?.let { dn -> obj.put("name", dn) }
                        it.getString(4)?.takeIf { s -> s.isNotBlank() }?.let { gn -> obj.put("given", gn) }
                        it.getString(5)?.takeIf { s -> s.isNotBlank() }?.let { fn -> obj.put("family", fn) }
                    }
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        it.getString(3)?.takeIf { s -> s.isNotBlank() }?.let { co -> obj.put("company", co) }
                        it.getString(6)?.takeIf { s -> s.isNotBlank() }?.let { tl -> obj.put("title", tl) }
                    }
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                        it.getString(3)?.takeIf { s -> s.isNotBlank() }?.let { nt -> obj.put("note", nt) }
                    }
                }
            }
        }
        val out = JSONArray()
        byId.values.forEach { o ->
            val hasName = o.optString("name").isNotBlank()
            val hasPh = o.getJSONArray("phones").length() > 0
            val hasEm = o.getJSONArray("emails").length() > 0
            // A contact with only a company, title or note is dropped.
            if (hasName || hasPh || hasEm) out.put(o)
        }
        return out
    }

    fun toVcf(arr: JSONArray): String {
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val name = o.optString("name")
            // vCard 3.0 requires CRLF line endings.
            sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            sb.append("FN:").append(escapeVcf(name)).append("\r\n")
            // N takes five fields: family;given;additional;prefix;suffix.
            if (o.has("given") || o.has("family")) {
                sb.append("N:").append(escapeVcf(o.optString("family"))).append(';')
                    .append(escapeVcf(o.optString("given"))).append(";;;\r\n")
            } else {
                // With no structured name, the whole display name goes in the given-name field.
                sb.append("N:;").append(escapeVcf(name)).append(";;;\r\n")
            }
            val phones = o.getJSONArray("phones")
            for (j in 0 until phones.length()) {
                val p = phones.getJSONObject(j)
                val t = when (p.optInt("type")) {
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "HOME"
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "WORK"
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "CELL"
                    else -> "VOICE"
                }
                // Numbers and email addresses are written as stored, without escaping.
                sb.append("TEL;TYPE=").append(t).append(':').append(p.optString("number")).append("\r\n")
            }
            val emails = o.getJSONArray("emails")
            for (j in 0 until emails.length()) {
                val e = emails.getJSONObject(j)
                sb.append("EMAIL;TYPE=INTERNET:").append(e.optString("address")).append("\r\n")
            }
            if (o.has("company")) sb.append("ORG:").append(escapeVcf(o.getString("company"))).append("\r\n")
            if (o.has("title")) sb.append("TITLE:").append(escapeVcf(o.getString("title"))).append("\r\n")
            if (o.has("note")) sb.append("NOTE:").append(escapeVcf(o.getString("note"))).append("\r\n")
            sb.append("END:VCARD\r\n")
        }
        return sb.toString()
    }

    /**
     * Backslashes are escaped first so the ones added afterwards are not doubled. For example,
     * "a;b" becomes "a\;b".
     */
    private fun escapeVcf(s: String): String =
        s.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n")

    // ---- SMS ----
    fun readSms(): JSONArray {
        val out = JSONArray()
        val proj = arrayOf(
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.DATE_SENT,
            Telephony.Sms.TYPE,
            Telephony.Sms.READ,
        )
        // Oldest first. date and date_sent are epoch milliseconds.
        val c = cr.query(Telephony.Sms.CONTENT_URI, proj, null, null, "date ASC")
        c?.use {
            while (it.moveToNext()) {
                out.put(JSONObject()
                    .put("address", it.getString(0) ?: "")
                    .put("body", it.getString(1) ?: "")
                    .put("date", it.getLong(2))
                    .put("date_sent", it.getLong(3))
                    .put("type", it.getInt(4))
                    .put("read", it.getInt(5)))
            }
        }
        return out
    }

    // ---- Call log ----
    fun readCalls(): JSONArray {
        val out = JSONArray()
        val proj = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.CACHED_NAME,
        )
        // Oldest first. duration is in seconds.
        val c = cr.query(CallLog.Calls.CONTENT_URI, proj, null, null, "date ASC")
        c?.use {
            while (it.moveToNext()) {
                out.put(JSONObject()
                    .put("number", it.getString(0) ?: "")
                    .put("date", it.getLong(1))
                    .put("duration", it.getLong(2))
                    .put("type", it.getInt(3))
                    .put("name", it.getString(4) ?: ""))
            }
        }
        return out
    }

    // ---- Media enumeration ----
    class MediaItem(val id: Long, val uri: Uri, val entry: String, val size: Long, val meta: JSONObject)

    fun listMedia(video: Boolean): List<MediaItem> {
        val contentUri = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val proj = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.SIZE,
        )
        val items = ArrayList<MediaItem>()
        val dirPrefix = if (video) "videos" else "images"
        val c = cr.query(contentUri, proj, null, null, "_id ASC")
        c?.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                val name = it.getString(1) ?: id.toString()
                val rel = it.getString(2) ?: ""
                val mime = it.getString(3) ?: ""
                val taken = it.getLong(4)
                val size = it.getLong(5)
                // The id prefix keeps entries unique when the same display name appears in
                // different folders. Replacing slashes keeps the name a single path segment. For
                // example, id 42 and "a/b.jpg" give "42_a_b.jpg".
                val safeName = "${id}_" + name.replace('/', '_')
                val entry = "media/" + dirPrefix + "/" + safeName
                val meta = JSONObject()
                    .put("entry", entry)
                    .put("name", name)
                    .put("path", rel)
                    .put("mime", mime)
                    .put("date_taken", taken)
                    .put("size", size)
                    .put("kind", if (video) "video" else "image")
                // This URI is used to open the item's content by id.
                val uri = ContentUris.withAppendedId(contentUri, id)
                items.add(MediaItem(id, uri, entry, size, meta))
            }
        }
        return items
    }

    companion object {
        /**
         * This is the same 8-digit key as the phone de-dupe in readContacts, so change both
         * together.
         */
        fun phoneKey(num: String): String = num.filter { it.isDigit() }.takeLast(8)
    }
}
