/*
 * Stores phone events in a single SQLite table and reads them back for paged lists, SMS matching
 * and call handling. Writes go through add, which derives nkey from the number with Filters.key
 * and fills in a missing row from an earlier event of the same call. Every read that returns whole
 * events builds them with the shared event(cursor) mapper. merged rewrites device ids in place, so
 * later queries by device see only the merged id.
 */
package app.zenvavan.android

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import app.zenvavan.android.data.Filters

import org.json.JSONObject

// The activity database: one table (ev) holding one row per phone event.
class ActivityDb(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int): SQLiteOpenHelper(context, name, factory, version) {
	override fun onCreate(db: SQLiteDatabase) {
		// The call, row and text columns are NOT NULL, and add treats a row of 0 as unset; extra
		// is the only nullable column.
		db.execSQL("CREATE TABLE ev (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, kind TEXT NOT NULL, number TEXT NOT NULL, nkey TEXT NOT NULL, device TEXT NOT NULL, dname TEXT NOT NULL, call INTEGER NOT NULL, row INTEGER NOT NULL, text INTEGER NOT NULL, secs INTEGER NOT NULL, extra TEXT)")
		// These composite indexes serve filters that combine nkey or device with a time bound, as
		// lastIn does.
		db.execSQL("CREATE INDEX ev_nkey ON ev (nkey, time)")
		db.execSQL("CREATE INDEX ev_device ON ev (device, time)")
		db.execSQL("CREATE INDEX ev_call ON ev (call)")
		db.execSQL("CREATE INDEX ev_row ON ev (row)")
		db.execSQL("CREATE INDEX ev_time ON ev (time)")
	}
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

	// Read event rows, newest first, with every filter optional. extra is
	// stored as JSON text and parsed back into a JSONObject.
	fun query(nkey: String?, device: String?, minTime: Long, maxTime: Long, kinds: Set<String>?, beforeId: Long, limit: Int): List<ActivityEvent> {
		val sql = ArrayList<String>()
		val args = ArrayList<String>()
		if (nkey != null) { sql.add("nkey = ?"); args.add(nkey) }
		if (device != null) { sql.add("device = ?"); args.add(device) }
		// A minTime or maxTime of zero or less means no bound, and the range is half-open, for
		// example minTime 100 and maxTime 200 keep times 100 through 199.
		if (minTime > 0) { sql.add("time >= ?"); args.add(minTime.toString()) }
		if (maxTime > 0) { sql.add("time < ?"); args.add(maxTime.toString()) }
		// This is for paging: if the previous page ended at id 120, passing 120 continues with id
		// 119 and down, because results are ordered by id descending.
		if (beforeId > 0) { sql.add("id < ?"); args.add(beforeId.toString()) }
		// An empty kinds set is treated like null, so no kind filter is applied.
		if (kinds != null && kinds.isNotEmpty()) { sql.add("kind IN (" + kinds.joinToString(",") { "?" } + ")"); args.addAll(kinds) }
		// With no filters the selection is null, so the newest rows of the whole table are
		// returned, up to limit.
		val query = readableDatabase.query("ev", null, sql.joinToString(" AND ").ifEmpty { null }, args.toTypedArray(), null, null, "id DESC", limit.toString())
		query.use { cursor -> return generateSequence { if (cursor.moveToNext()) event(cursor) else null }.toList() }
	}

	// Insert events in one transaction. An event without a row but with a call
	// takes the row of an already stored event of the same call.
	fun add(events: List<ActivityEvent>) {
		if (events.isEmpty()) return
		writableDatabase.run {
			beginTransaction()
			try {
				for (event in events) {
					var row = event.row
					val call = event.call
					// For example, an event with call 7 and row 0 gets row 42 if a stored event of
					// call 7 has row 42. Events inserted earlier in this same batch count too,
					// because they share the transaction.
					if (row == 0L && call > 0)
						row = query("ev", arrayOf("row"), "call = ? AND row > 0", arrayOf(call.toString()), null, null, null, "1").use { if (it.moveToFirst()) it.getLong(0) else 0L }
					// When extra is null, nothing is put for it, so the column stays NULL.
					insert("ev", null, ContentValues().apply { put("time", event.time); put("kind", event.kind); put("number", event.number); put("nkey", Filters.key(event.number)); put("device", event.device); put("dname", event.deviceName); put("call", call); put("row", row); put("text", event.text); put("secs", event.seconds); event.extra?.let { put("extra", it.toString()) } })
				}
				// Without this flag, endTransaction rolls back the batch, and an exception from
				// any event rolls back every insert before it.
				setTransactionSuccessful()
			}
			finally { endTransaction() }
		}
	}

	// Incoming SMS events for the given text ids, keyed by text id.
	fun incoming(rows: List<Long>): HashMap<Long, ActivityEvent> {
		val result = HashMap<Long, ActivityEvent>()
		// Ids of zero or less and duplicate ids are dropped before chunking, so each query binds
		// at most 401 parameters. If two events share a text id, whichever the cursor returns last
		// wins.
		for (chunk in rows.filter { it > 0 }.toSet().chunked(400)) readableDatabase.query("ev", null, "kind = ? AND text IN (" + chunk.joinToString(",") { "?" } + ")", arrayOf("sms_in") + chunk.map { it.toString() }, null, null, null).use { cursor -> while (cursor.moveToNext()) { val event = event(cursor); result[event.text] = event } }
		return result
	}

	fun lastIn(time: Long, nkey: String): Long? = readableDatabase.query("ev", arrayOf("time"), "nkey = ? AND kind = ? AND time <= ?", arrayOf(nkey, "sms_in", time.toString()), null, null, "time DESC", "1").use { if (it.moveToFirst()) it.getLong(0) else null }
	fun wasRead(text: Long, device: String): Boolean = readableDatabase.query("ev", arrayOf("id"), "text = ? AND device = ? AND kind = ?", arrayOf(text.toString(), device, "sms_read"), null, null, null, "1").use { it.moveToFirst() }

	// The answer, dial or transfer take event for each row id, keyed by row;
	// with several events on one row the latest wins.
	fun takenBy(rows: List<Long>): HashMap<Long, ActivityEvent> {
		val result = HashMap<Long, ActivityEvent>()
		// Ascending id order means a later event overwrites an earlier one on the same row, which
		// makes the latest event win.
		for (chunk in rows.filter { it > 0 }.toSet().chunked(400)) readableDatabase.query("ev", null, "row IN (" + chunk.joinToString(",") { "?" } + ") AND kind IN ('answer','dial','transfer_take')", chunk.map { it.toString() }.toTypedArray(), null, null, "id ASC").use { cursor -> while (cursor.moveToNext()) { val event = event(cursor); result[event.row] = event } }
		return result
	}

	// Repoint events of the given device ids to the merged device id.
	fun merged(merged: String, ids: ArrayList<String>) {
		if (ids.isEmpty()) return
		writableDatabase.update("ev", ContentValues().apply { put("device", merged) }, "device IN (" + ids.joinToString(",") { "?" } + ")", ids.toTypedArray())
	}

	companion object {
		fun event(cursor: Cursor): ActivityEvent {
			// Columns are looked up by name, so the cursor must contain every column; callers pass
			// a null projection.
			val get = fun(column: String): Int = cursor.getColumnIndexOrThrow(column)
			// Stored extra text that fails to parse as JSON becomes null instead of throwing.
			return ActivityEvent(cursor.getLong(get("time")), cursor.getString(get("kind")), cursor.getString(get("number")), cursor.getString(get("device")), cursor.getString(get("dname")), cursor.getLong(get("call")), cursor.getLong(get("text")), cursor.getInt(get("secs")), cursor.getString(get("extra"))?.let { runCatching { JSONObject(it) }.getOrNull() }, cursor.getLong(get("row")), cursor.getLong(get("id")))
		}
	}
}
