/*
 * Display names of phone numbers from the contact book, cached per number until clear(), which
 * the service calls whenever the contacts change.
 */
package app.zenvavan.android.data

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/** Saved-contact names by number; a number with no contact (or no permission) gives null. */
class ContactNames(private val context: Context) {
    private val cache = HashMap<String, String?>()

    @Synchronized
    fun lookup(number: String): String? {
        if (number.isBlank()) return null
        if (cache.containsKey(number)) return cache[number]
        val name = runCatching {
            context.contentResolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // At most 2000 numbers are kept; the cache starts over beyond that.
        if (cache.size >= 2000) cache.clear()
        cache[number] = name
        return name
    }

    @Synchronized
    fun clear() = cache.clear()
}
