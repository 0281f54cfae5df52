/*
 * Stand-in for Android's SMS provider (content://sms), which Robolectric lacks: one SQLite table
 * with the columns of Telephony.Sms that the app reads and writes. A new row gets the thread of
 * its address (a new thread for a new address), as the provider does; every change notifies
 * content://sms. Register: Robolectric.setupContentProvider(SmsProvider::class.java, "sms").
 */
package stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Telephony

class SmsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, " +
                "date INTEGER, type INTEGER, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)",
        )
        return true
    }

    // content://sms/<id> narrows to one row.
    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection
        return "_id = $id" + (selection?.let { " AND ($it)" } ?: "")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("sms", projection, where(uri, selection), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        if (!row.containsKey(Telephony.Sms.DATE)) row.put(Telephony.Sms.DATE, System.currentTimeMillis())
        if (!row.containsKey(Telephony.Sms.THREAD_ID)) {
            val address = row.getAsString(Telephony.Sms.ADDRESS).orEmpty()
            val thread = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? LIMIT 1", arrayOf(address)).use { if (it.moveToFirst()) it.getLong(0) else null }
                ?: db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null).use { it.moveToFirst(); it.getLong(0) }
            row.put(Telephony.Sms.THREAD_ID, thread)
        }
        val id = db.insert("sms", null, row)
        changed()
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("sms", values, where(uri, selection), args).also { if (it > 0) changed() }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete("sms", where(uri, selection), args).also { if (it > 0) changed() }

    override fun getType(uri: Uri): String? = null

    private fun changed() = context!!.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
}
