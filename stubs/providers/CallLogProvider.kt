/*
 * Stand-in for Android's call log provider (content://call_log/calls), which Robolectric lacks:
 * one SQLite table with the CallLog.Calls columns the app reads. Telephony adds a row after each
 * call; a test does that with insert. Register:
 * Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY).
 */
package stubs.providers

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class CallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, number TEXT, type INTEGER, " +
                "duration INTEGER DEFAULT 0, subscription_id TEXT)",
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("calls", projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insert("calls", null, values)
        context!!.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null)
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update("calls", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = db.delete("calls", selection, args)

    override fun getType(uri: Uri): String? = null
}
