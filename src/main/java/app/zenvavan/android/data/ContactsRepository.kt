/*
 * Reads the phone's contact book into JSON objects and writes contacts back from a ContactSet
 * value. `all` builds the list from phone-number rows in display-name order, then `addDetails` and
 * `addPhotoVersions` fill emails, organization, note and a photo key into the same map, each pass
 * failing on its own. `photo` returns one contact's re-encoded photo under the same
 * `"photoId.version"` key that `all` reports, so a caller can compare keys before fetching. `save`
 * builds a single ContentProviderOperation batch that either inserts a new account-less raw
 * contact or rewrites the editable raw contacts of an existing one, using `phoneValues` and
 * `detailRows` for the data rows.
 */
package app.zenvavan.android.data

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization as Org
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException

/**
 * The phone's contact book. New contacts are inserted as account-less raw rows
 * (account_type/account_name = null).
 */
class ContactsRepository(private val context: Context) {

    /**
     * Thrown by `save` with a message that explains why the contact could not be written.
     */
    class Refused(message: String) : Exception(message)

    /**
     * The list order matters only in that the first type whose localized label matches wins in
     * `phoneValues`.
     */
    companion object {
        /**
         * Phone types a label can map back to, by their localized label; any other label is
         * stored as a custom one.
         */
        val STANDARD_TYPES = listOf(
            Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_MAIN, Phone.TYPE_OTHER,
            Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_WORK_MOBILE,
            Phone.TYPE_WORK_PAGER, Phone.TYPE_COMPANY_MAIN,
        )
    }

    /**
     * Only contacts with at least one non-blank number are listed, because the map is built from
     * Phone rows and the later passes only fill contacts already in it.
     */
    fun all(): List<JSONObject> {
        // A LinkedHashMap keeps the sort order of the query: a contact sits where its first number
        // row was seen.
        val contacts = LinkedHashMap<Long, JSONObject>()
        runCatching {
            context.contentResolver.query(
                Phone.CONTENT_URI,
                arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER, Phone.TYPE, Phone.LABEL),
                null, null, "${Phone.DISPLAY_NAME_PRIMARY} COLLATE NOCASE ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    // Blank numbers are skipped, so a contact whose numbers are all blank never
                    // enters the map.
                    val number = c.getString(2)?.trim().orEmpty()
                    if (number.isEmpty()) continue
                    val id = c.getLong(0)
                    // One JSON object per contact id; later rows of the same contact only add
                    // numbers.
                    val contact = contacts.getOrPut(id) {
                        // The id is a string, and the name falls back to the first number when the
                        // display name is null.
                        JSONObject().put("id", id.toString())
                            .put("name", c.getString(1) ?: number)
                            .put("numbers", JSONArray())
                    }
                    // The label is the localized name of the stock type, or the stored custom
                    // label for a custom type.
                    val label = Phone.getTypeLabel(context.resources, c.getInt(3), c.getString(4)).toString()
                    val numbers = contact.getJSONArray("numbers")
                    // The same number can appear on several raw contacts of one aggregate; an
                    // exact match after trimming is listed once.
                    val seen = (0 until numbers.length()).any { numbers.getJSONObject(it).getString("number") == number }
                    if (!seen) numbers.put(JSONObject().put("number", number).put("label", label))
                }
            }
        }.onFailure { Log.w("Zenvavan", "contacts query failed: $it") }
        // Each extra is fetched on its own, so a failing query for one of them can't take
        // the list down.
        runCatching { addDetails(contacts) }
            .onFailure { Log.w("Zenvavan", "contact details query failed: $it") }
        // Photo keys are added last and go only on contacts already collected.
        runCatching { addPhotoVersions(contacts) }
            .onFailure { Log.w("Zenvavan", "contact photos query failed: $it") }
        // Failures in any pass are logged and what was gathered so far is still returned, possibly
        // empty.
        return contacts.values.toList()
    }

    /**
     * Fills each contact's emails, org, job title and note in one query: Phone only returns
     * number rows, so these need their own pass over the Data table.
     */
    private fun addDetails(contacts: LinkedHashMap<Long, JSONObject>) {
        // With no contacts there is nothing to fill, so the query is skipped.
        if (contacts.isEmpty()) return
        // DATA1 is the address, company or note text; DATA2 and DATA3 are the email type and
        // label; DATA4 is the job title of an organization row.
        context.contentResolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4),
            "${Data.MIMETYPE} IN (?, ?, ?)",
            arrayOf(Email.CONTENT_ITEM_TYPE, Org.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE), null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows of contacts that have no listed number are ignored.
                val contact = contacts[c.getLong(0)] ?: continue
                val value = c.getString(2)?.trim().orEmpty()
                when (c.getString(1)) {
                    // Blank addresses are dropped.
                    Email.CONTENT_ITEM_TYPE -> if (value.isNotEmpty()) {
                        // The emails array is created lazily, so contacts without emails have no
                        // `emails` key.
                        val emails = contact.optJSONArray("emails")
                            ?: JSONArray().also { contact.put("emails", it) }
                        val seen = (0 until emails.length()).any {
                            emails.getJSONObject(it).optString("address").equals(value, ignoreCase = true)
                        }
                        // At most five emails per contact, kept in the order the rows came.
                        if (!seen && emails.length() < 5) {
                            val label = Email.getTypeLabel(context.resources, c.getInt(3), c.getString(4)).toString()
                            emails.put(JSONObject().put("address", value).put("label", label))
                        }
                    }
                    // Company and title are checked separately, so they may come from different
                    // organization rows.
                    Org.CONTENT_ITEM_TYPE -> {
                        // Only the first non-blank company is kept, cut to 120 characters.
                        if (value.isNotEmpty() && !contact.has("org")) contact.put("org", value.take(120))
                        val title = c.getString(5)?.trim().orEmpty()
                        if (title.isNotEmpty() && !contact.has("job")) contact.put("job", title.take(120))
                    }
                    // Only the first non-blank note is kept, cut to 1000 characters.
                    Note.CONTENT_ITEM_TYPE ->
                        if (value.isNotEmpty() && !contact.has("note")) contact.put("note", value.take(1000))
                }
            }
        }
    }

    /** Adds `"photoId.version"` of each contact's photo, the same key [photo] returns. */
    private fun addPhotoVersions(contacts: LinkedHashMap<Long, JSONObject>) {
        // Nothing to match when no contacts were listed.
        if (contacts.isEmpty()) return
        // Maps a photo's Data row id to its contact id, so the second query can be matched back.
        val contactByPhoto = HashMap<Long, Long>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID),
            "${ContactsContract.Contacts.PHOTO_ID} IS NOT NULL AND ${ContactsContract.Contacts.PHOTO_ID} > 0",
            null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Contacts without a listed number are left out even if they have a photo.
                if (contacts.containsKey(c.getLong(0))) contactByPhoto[c.getLong(1)] = c.getLong(0)
            }
        }
        // With no photos to match, the scan of the Data table is skipped.
        if (contactByPhoto.isEmpty()) return
        // All photo rows are read and matched in memory; rows whose id is not a contact's PHOTO_ID
        // are skipped.
        context.contentResolver.query(
            Data.CONTENT_URI, arrayOf(Data._ID, Data.DATA_VERSION), "${Data.MIMETYPE} = ?",
            arrayOf(Photo.CONTENT_ITEM_TYPE), null,
        )?.use { c ->
            while (c.moveToNext()) {
                val contactId = contactByPhoto[c.getLong(0)] ?: continue
                val contact = contacts[contactId] ?: continue
                // Example: photo row 42 at data version 3 gives `"42.3"`; the version changes when
                // the photo row is edited, so the key changes too.
                contact.put("photo", "${c.getLong(0)}.${c.getInt(1)}")
            }
        }
    }

    /** Contact id of a raw contact — used after an insert, which returns a raw-contact row. */
    private fun contactIdOf(rawContactId: Long): Long? = context.contentResolver.query(
        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
        arrayOf(RawContacts.CONTACT_ID), null, null, null,
    )?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }

    /** Data rows for the emails (at most five), organization, note and photo of [twin]. */
    private fun detailRows(twin: ContactSet): List<ContentValues> {
        // Rows carry no RAW_CONTACT_ID; `save` adds it when it wraps each row in an insert.
        val rows = ArrayList<ContentValues>()
        // A null `emails` means no emails; addresses are trimmed, blanks dropped, and duplicates
        // that differ only in case keep the first.
        val extras = (twin.emails ?: emptyList())
            .map { (value, kind) -> value.trim() to kind.trim() }
            .filter { it.first.isNotEmpty() }
            .distinctBy { it.first.lowercase() }
        for ((address, label) in extras.take(5)) {
            // An empty label means home; otherwise the first of the four types whose localized
            // label matches, ignoring case, and custom when none does.
            val type = if (label.isEmpty()) Email.TYPE_HOME
            else listOf(Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE)
                .find { Email.getTypeLabel(context.resources, it, null).toString().equals(label, ignoreCase = true) }
                ?: Email.TYPE_CUSTOM
            rows += ContentValues().apply {
                put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                put(Email.DATA, address)
                put(Email.TYPE, type)
                // The label column is set only for a custom type and cleared for stock ones.
                if (type == Email.TYPE_CUSTOM) put(Email.LABEL, label) else putNull(Email.LABEL)
            }
        }
        // `org` becomes the company and `job` the title, each trimmed and cut to 120 characters like
        // the values `all` reads.
        val org = twin.org?.trim().orEmpty().take(120)
        val title = twin.job?.trim().orEmpty().take(120)
        // One organization row is written when either part is present, with the absent part null.
        if (org.isNotEmpty() || title.isNotEmpty()) rows += ContentValues().apply {
            put(Data.MIMETYPE, Org.CONTENT_ITEM_TYPE)
            if (org.isNotEmpty()) put(Org.COMPANY, org) else putNull(Org.COMPANY)
            if (title.isNotEmpty()) put(Org.TITLE, title) else putNull(Org.TITLE)
            put(Org.TYPE, Org.TYPE_WORK)
        }
        // The note is cut to 1000 characters, matching what `addDetails` reads back.
        val note = twin.note?.trim().orEmpty().take(1000)
        if (note.isNotEmpty()) rows += ContentValues().apply {
            put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
            put(Note.NOTE, note)
        }
        // Empty photo bytes write no photo row.
        twin.photo?.takeIf { it.isNotEmpty() }?.let { photo ->
            rows += ContentValues().apply {
                put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                put(Photo.PHOTO, photo)
                // Marks the photo as the one shown for the whole aggregate.
                put(Photo.IS_SUPER_PRIMARY, 1)
            }
        }
        return rows
    }

    /**
     * A label matching a stock type's localized label (ignoring case) is stored as that type;
     * an empty one means mobile, and any other becomes a custom label.
     */
    private fun phoneValues(number: String, label: String): ContentValues {
        // Example: label "Work" matches TYPE_WORK in an English locale and stores no label; "Gym"
        // matches none and becomes TYPE_CUSTOM with label "Gym".
        val type = if (label.isEmpty()) Phone.TYPE_MOBILE
        else STANDARD_TYPES.find {
            Phone.getTypeLabel(context.resources, it, null).toString().equals(label, ignoreCase = true)
        } ?: Phone.TYPE_CUSTOM
        return ContentValues().apply {
            put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            put(Phone.NUMBER, number)
            put(Phone.TYPE, type)
            if (type == Phone.TYPE_CUSTOM) put(Phone.LABEL, label) else putNull(Phone.LABEL)
        }
    }

    /** The contact's photo re-encoded by [ContactPhotos.jpeg], plus its `"photoId.version"` key. */
    fun photo(contactId: Long): Pair<String, ByteArray>? {
        // Null is returned whenever the contact has no photo or any lookup finds no row.
        val resolver = context.contentResolver
        // A missing, null or non-positive PHOTO_ID means no photo.
        val photoId = resolver.query(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
            arrayOf(ContactsContract.Contacts.PHOTO_ID), null, null, null,
        )?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
            ?.takeIf { it > 0 } ?: return null
        // The key is built the same way `addPhotoVersions` builds it, so the two can be compared
        // directly.
        val version = resolver.query(
            ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
            arrayOf(ContactsContract.Data.DATA_VERSION), null, null, null,
        )?.use { c -> if (c.moveToFirst()) "$photoId.${c.getInt(0)}" else null } ?: return null
        val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
        // Asks for the high-resolution photo where one exists.
        val raw = ContactsContract.Contacts.openContactPhotoInputStream(
            context.contentResolver, uri, true,
        )?.use { it.readBytes() } ?: return null
        // The key is returned only with bytes; if `ContactPhotos.jpeg` gives null, so does this
        // method.
        return ContactPhotos.jpeg(raw, 480, 90000)?.let { version to it }
    }

    /** Create-or-update; returns the contact id. */
    @Throws(OperationApplicationException::class, RemoteException::class, Refused::class, IOException::class)
    fun save(twin: ContactSet): Long {
        // Read once so the null checks below and the merge use the same values.
        val job = twin.job
        val org = twin.org
        // `name` is the name and `numbers` holds number and label pairs, trimmed, with blank numbers
        // dropped.
        val name = twin.name.trim()
        val prepared = twin.numbers.map { it.first.trim() to it.second.trim() }
            .filter { it.first.isNotEmpty() }
        // A new contact needs a name or a number; an update with neither is allowed only when
        // `keepNumbers`, since it then leaves the numbers alone.
        if (name.isEmpty() && prepared.isEmpty() && (twin.id == null || !twin.keepNumbers)) {
            throw Refused("A contact needs a name or a number")
        }
        // A null `id` means create; otherwise it is the contact id to update.
        val contactId = twin.id

        val resolver = context.contentResolver
        val operations = ArrayList<ContentProviderOperation>()

        // Both branches collect operations first and apply them in one `applyBatch` call.
        return if (contactId == null) {
            // Null account type and name make the contact local to the phone.
            operations += ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null as String?)
                .withValue(RawContacts.ACCOUNT_NAME, null as String?).build()
            // Back reference 0 points at the raw contact inserted first in this batch.
            operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name.ifEmpty { prepared.first().first })
                .build()
            prepared.forEach { (number, label) ->
                operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValues(phoneValues(number, label))
                    .build()
            }
            detailRows(twin).forEach { row ->
                operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValues(row).build()
            }
            // The first result belongs to the raw contact insert.
            val result = resolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // The raw contact id is mapped to its aggregate id, falling back to the raw id when
            // the contact has not been joined to an aggregate yet.
            result.firstOrNull()?.uri
                ?.let { ContentUris.parseId(it) }?.let { contactIdOf(it) ?: it }
                ?: throw Refused("Android didn't add the contact")
        } else {
            // Update every editable raw contact of this aggregate. Where the provider rejects
            // the read-only column, raw contacts of contact sync adapters that don't upload
            // count as read-only instead.
            val raws = try {
                // Deleted raw contacts are excluded; each entry pairs a raw id with whether it is
                // read-only.
                context.contentResolver.query(
                    RawContacts.CONTENT_URI,
                    arrayOf(RawContacts._ID, RawContacts.RAW_CONTACT_IS_READ_ONLY),
                    "${RawContacts.CONTACT_ID} = ? AND ${RawContacts.DELETED} = 0",
                    arrayOf(contactId.toString()), null,
                )?.use { c ->
                    buildList { while (c.moveToNext()) add(c.getLong(0) to (c.getInt(1) != 0)) }
                }
            } catch (e: IllegalArgumentException) {
                // Account types of contacts sync adapters that do not support uploading.
                val uploadingAdapters = ContentResolver.getSyncAdapterTypes()
                    .filter {
                        it.authority == ContactsContract.AUTHORITY &&
                            !it.supportsUploading()
                    }
                    .map { it.accountType }
                    .toSet()
                context.contentResolver.query(
                    RawContacts.CONTENT_URI,
                    arrayOf(RawContacts._ID, RawContacts.ACCOUNT_TYPE),
                    "${RawContacts.CONTACT_ID} = ? AND ${RawContacts.DELETED} = 0",
                    arrayOf(contactId.toString()), null,
                )?.use { c ->
                    buildList {
                        // A raw contact with a null account type counts as editable.
                        while (c.moveToNext()) add(
                            c.getLong(0) to c.getString(1).let { t -> t != null && t in uploadingAdapters },
                        )
                    }
                }
            }.orEmpty()
            // A null cursor or no live raw contacts both end here.
            if (raws.isEmpty()) throw Refused("That contact is no longer on the phone")
            // Only editable raw contacts are touched; read-only ones keep their data.
            val editable = raws.filter { !it.second }.map { it.first }
            if (editable.isEmpty()) throw Refused(
                "That contact is read-only on the phone (a SIM or account contact)",
            )
            // An empty name leaves the existing names unchanged.
            if (name.isNotEmpty()) {
                for (rawId in editable) {
                    // An existing name row is updated in place; a raw contact without one
                    // gets a new row.
                    val hasNameRow = context.contentResolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf(ContactsContract.Data._ID),
                        "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND " +
                            "${ContactsContract.Data.MIMETYPE} = ?",
                        arrayOf(rawId.toString(), StructuredName.CONTENT_ITEM_TYPE), null,
                    )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
                    // The parts are cleared so they no longer sit next to the new display name.
                    operations += if (hasNameRow != null) ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, hasNameRow),
                    )
                        .withValue(StructuredName.DISPLAY_NAME, name)
                        .withValue(StructuredName.GIVEN_NAME, null)
                        .withValue(StructuredName.MIDDLE_NAME, null)
                        .withValue(StructuredName.FAMILY_NAME, null)
                        .withValue(StructuredName.PREFIX, null)
                        .withValue(StructuredName.SUFFIX, null)
                        .build()
                    else ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, rawId)
                        .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, name)
                        .build()
                }
            }
            // Unless keepNumbers, the numbers are replaced: all are deleted and the given ones go
            // to the first editable raw contact.
            if (!twin.keepNumbers) {
                // The ids are Longs, so the IN list holds only numbers; with `prepared` empty this
                // leaves the contact with no numbers.
                operations += ContentProviderOperation.newDelete(Data.CONTENT_URI)
                    .withSelection(
                        "${Data.RAW_CONTACT_ID} IN (${editable.joinToString(",")}) AND " +
                            "${Data.MIMETYPE} = ?",
                        arrayOf(Phone.CONTENT_ITEM_TYPE),
                    ).build()
                // All new numbers go to the first editable raw contact, even if they were spread
                // over several before.
                prepared.forEach { (number, label) ->
                    operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                        .withValue(Data.RAW_CONTACT_ID, editable.first())
                        .withValues(phoneValues(number, label)).build()
                }
            }

            // Each detail kind the twin carries is replaced; an org field it leaves null keeps
            // the phone's current value.
            val mimetypes = mutableListOf<String>()
            // A non-null field replaces its kind, even when it is empty: an empty `emails` list
            // deletes every email and adds none.
            if (twin.emails != null) mimetypes += Email.CONTENT_ITEM_TYPE
            // Either organization part being set replaces the whole organization row.
            if (org != null || job != null) mimetypes += Org.CONTENT_ITEM_TYPE
            if (twin.note != null) mimetypes += Note.CONTENT_ITEM_TYPE
            if (twin.photo != null) mimetypes += Photo.CONTENT_ITEM_TYPE

            // Read now, before the batch runs, because the delete below removes the row; the first
            // matching row across the editable raw contacts is used.
            val currentOrg = if (mimetypes.contains(Org.CONTENT_ITEM_TYPE) && (org == null || job == null)) {
                resolver.query(
                    Data.CONTENT_URI,
                    arrayOf(Org.COMPANY, Org.TITLE),
                    "${Data.RAW_CONTACT_ID} IN (${editable.joinToString(",")}) AND " +
                        "${Data.MIMETYPE} = ?",
                    arrayOf(Org.CONTENT_ITEM_TYPE),
                    null,
                )?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null }
            } else {
                null
            }

            // Example: editable raw ids 7 and 9 give `IN (7,9)`.
            val rawList = editable.joinToString(",")
            // Deletes are queued before the inserts below, so the batch removes old rows first and
            // the new ones survive.
            for (mimetype in mimetypes) {
                operations += ContentProviderOperation
                    .newDelete(Data.CONTENT_URI)
                    .withSelection(
                        "${Data.RAW_CONTACT_ID} IN ($rawList) AND " + "${Data.MIMETYPE} = ?",
                        arrayOf(mimetype),
                    ).build()
            }
            // Missing organization parts are filled from `currentOrg`, so one org row with both
            // values is written back.
            val merged = ContactSet(
                twin.id, name, prepared, twin.emails,
                org ?: currentOrg?.first,
                job ?: currentOrg?.second,
                twin.note, twin.photo,
            )
            // New detail rows go to the first editable raw contact, like the numbers.
            detailRows(merged).forEach { row ->
                operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValue(Data.RAW_CONTACT_ID, editable.first()).withValues(row).build()
            }
            // Only here do the queued operations run; every query above read the data as it was
            // before.
            resolver.applyBatch(ContactsContract.AUTHORITY, operations)
            // Raw contacts can be joined again after the batch, so the aggregate id is looked up
            // again and the old id is the fallback.
            contactIdOf(editable.first()) ?: contactId
        }
    }
}
