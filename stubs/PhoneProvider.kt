/*
 * Stand-in for the phone's own providers (contacts, SMS, call log, MediaStore), which Robolectric
 * lacks. One ContentProvider, registered by the tests and the start for the authorities
 * com.android.contacts, sms, call_log and media, keeps rows in SQLite and serves the URIs and
 * columns that DataReader and RestoreEngine use: contacts data rows (Phone, Email, StructuredName,
 * Organization and Note alias data1 to data4), raw contacts (applyBatch back references through
 * ContentProvider's own applyBatch), the Phone and Contacts views; SMS and calls; images and
 * videos under external and external_primary, with files to read and write, IS_PENDING and delete.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.io.File
import org.robolectric.Robolectric

class PhoneProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    /** Where a URI reads from, where it writes to, and the rows it is limited to. */
    private class Target(val read: String, val write: String, val where: List<Pair<String, String>>)

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        val name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}')"
        listOf(
            "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_type, account_name)",
            "CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data3, data4)",
            "CREATE VIEW data_view AS SELECT data.*, raw_contact_id AS contact_id, ${name.format("data.raw_contact_id")} AS display_name FROM data",
            "CREATE VIEW contacts AS SELECT _id, ${name.format("raw_contacts._id")} AS display_name FROM raw_contacts",
            "CREATE TABLE sms(_id INTEGER PRIMARY KEY, address, body, date INTEGER, date_sent INTEGER, type INTEGER, read INTEGER, seen INTEGER)",
            "CREATE TABLE calls(_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER, name, new INTEGER, is_read INTEGER)",
            "CREATE TABLE media(_id INTEGER PRIMARY KEY, kind, _display_name, relative_path, mime_type, datetaken INTEGER, _size INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0)",
        ).forEach(db::execSQL)
        return true
    }

    private fun target(uri: Uri): Target {
        val s = uri.pathSegments
        val id = uri.lastPathSegment?.toLongOrNull()
        val byId = listOfNotNull(id?.let { "_id" to it.toString() })
        return when (uri.authority) {
            "com.android.contacts" -> when (s.firstOrNull()) {
                "raw_contacts" -> Target("raw_contacts", "raw_contacts", byId)
                "contacts" -> Target("contacts", "raw_contacts", byId)
                "data" -> if (s.getOrNull(1) == "phones") Target("data_view", "data", listOf("mimetype" to Phone.CONTENT_ITEM_TYPE))
                          else Target("data_view", "data", byId)
                else -> throw IllegalArgumentException("Unknown URI $uri")
            }
            "sms" -> Target("sms", "sms", byId)
            "call_log" -> Target("calls", "calls", byId)
            // media/<volume>/images|video/media[/id]
            "media" -> Target("media", "media", listOf("kind" to s[1]) + byId)
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    private fun where(t: Target, selection: String?) =
        (t.where.map { "${it.first} = ?" } + listOfNotNull(selection)).joinToString(" AND ").ifEmpty { null }

    private fun args(t: Target, selectionArgs: Array<String>?) =
        (t.where.map { it.second } + (selectionArgs ?: emptyArray())).toTypedArray()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val t = target(uri)
        return db.query(t.read, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri)
        val row = ContentValues(values ?: ContentValues())
        t.where.filter { it.first == "kind" }.forEach { row.put(it.first, it.second) }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(t.write, "_id", row))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        val row = ContentValues(values ?: ContentValues())
        // Publishing a media item takes the size of its file, as the media scanner would.
        if (uri.authority == "media" && row.getAsInteger("is_pending") == 0) row.put("_size", file(uri).length())
        return db.update(t.write, row, where(t, selection), args(t, selectionArgs))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = target(uri)
        if (uri.authority == "media") file(uri).delete()
        return db.delete(t.write, where(t, selection), args(t, selectionArgs))
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    private fun file(uri: Uri) = File(context!!.filesDir, "media-" + ContentUris.parseId(uri))

    companion object {
        private var current: PhoneProvider? = null

        /** Registers a fresh, empty stand-in for the four authorities, in place of the last one. */
        fun register(): PhoneProvider {
            current?.db?.close()
            return Robolectric.buildContentProvider(PhoneProvider::class.java)
                .create(ProviderInfo().apply { authority = "com.android.contacts;sms;call_log;media" }).get().also { current = it }
        }
    }
}
