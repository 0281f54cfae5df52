/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows in SQLite, each raw contact its own contact (no joining
 * of raw contacts). It serves what the app uses: raw_contacts, data (with contact_id and
 * display_name as the provider's data view gives them), data/phones, contacts (with photo_id),
 * a contact's photo, and phone_lookup by number (PhoneNumberUtils.compare, as the provider
 * matches numbers). Editing a data row raises its data_version; every change notifies
 * ContactsContract.Contacts.CONTENT_URI. ContentProvider's applyBatch runs the batches.
 * Register: Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY).
 */
package stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, " +
                "account_name TEXT, deleted INTEGER DEFAULT 0, raw_contact_is_read_only INTEGER DEFAULT 0)",
        )
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
                (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB, data_version INTEGER DEFAULT 0, " +
                "is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0)",
        )
        val name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}' LIMIT 1)"
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, r.contact_id AS contact_id, $name AS display_name FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id WHERE r.deleted = 0")
        db.execSQL(
            "CREATE VIEW contacts AS SELECT r.contact_id AS _id, $name AS display_name, (SELECT p._id FROM data p " +
                "WHERE p.raw_contact_id = r._id AND p.mimetype = '${Photo.CONTENT_ITEM_TYPE}' LIMIT 1) AS photo_id FROM raw_contacts r WHERE r.deleted = 0",
        )
        return true
    }

    private fun and(where: String, selection: String?) = where + (selection?.let { " AND ($it)" } ?: "")

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        val path = uri.pathSegments
        // A path that none of these branches knows gives null in this stub, unlike the real
        // contacts provider, which throws IllegalArgumentException for an unknown URI.
        return when {
            path[0] == "raw_contacts" && path.size == 1 -> db.query("raw_contacts", projection, selection, args, null, null, sort)
            path[0] == "raw_contacts" -> db.query("raw_contacts", projection, and("_id = ${path[1].toLong()}", selection), args, null, null, sort)
            path == listOf("data", "phones") ->
                db.query("data_view", projection, and("mimetype = '${Phone.CONTENT_ITEM_TYPE}'", selection), args, null, null, sort)
            path[0] == "data" && path.size == 1 -> db.query("data_view", projection, selection, args, null, null, sort)
            path[0] == "data" -> db.query("data_view", projection, and("_id = ${path[1].toLong()}", selection), args, null, null, sort)
            path[0] == "contacts" && path.size == 1 -> db.query("contacts", projection, selection, args, null, null, sort)
            path[0] == "contacts" && path.size == 2 -> db.query("contacts", projection, and("_id = ${path[1].toLong()}", selection), args, null, null, sort)
            path[0] == "contacts" && path[2] == ContactsContract.Contacts.Photo.CONTENT_DIRECTORY ->
                db.rawQuery("SELECT data15 AS ${Photo.PHOTO} FROM data WHERE _id = (SELECT photo_id FROM contacts WHERE _id = ?)", arrayOf(path[1]))
            path[0] == "phone_lookup" -> {
                val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
                val out = MatrixCursor(columns)
                db.query("data_view", arrayOf("contact_id", "display_name", "data1"), "mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE), null, null, "_id").use { c ->
                    while (c.moveToNext()) if (PhoneNumberUtils.compare(c.getString(2), path[1])) {
                        out.addRow(columns.map { when (it) { "display_name" -> c.getString(1); "number" -> c.getString(2); else -> c.getLong(0) } })
                    }
                }
                out
            }
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values)
        val uriOut = when (uri.pathSegments[0]) {
            "raw_contacts" -> {
                val id = db.insert("raw_contacts", "account_type", row)
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = $id")
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id)
            }
            "data" -> ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, row))
            else -> return null
        }
        changed()
        return uriOut
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val path = uri.pathSegments
        val table = if (path[0] == "data") "data" else "raw_contacts"
        val where = if (path.size > 1) and("_id = ${path[1].toLong()}", selection) else selection
        val n = db.update(table, values, where, args)
        if (table == "data") db.execSQL("UPDATE data SET data_version = data_version + 1" + (where?.let { " WHERE $it" } ?: ""), args ?: emptyArray())
        if (n > 0) changed()
        return n
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val path = uri.pathSegments
        val table = if (path[0] == "data") "data" else "raw_contacts"
        // The raw_contacts row is removed outright here, and its data rows stay. For a caller that
        // is not a sync adapter, the real provider only sets deleted to 1 and leaves the removal
        // to the sync adapter.
        val n = db.delete(table, if (path.size > 1) and("_id = ${path[1].toLong()}", selection) else selection, args)
        if (n > 0) changed()
        return n
    }

    /**
     * Every URI gives null in this stub. The real provider returns the MIME type of the row or
     * directory, such as ContactsContract.Contacts.CONTENT_TYPE.
     */
    override fun getType(uri: Uri): String? = null

    private fun changed() = context!!.contentResolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null)
}
