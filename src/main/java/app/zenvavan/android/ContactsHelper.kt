/*
 * Keys for one person and one SMS conversation, both taken from a phone number.
 */
package app.zenvavan.android

import app.zenvavan.android.data.Filters

object ContactsHelper {
    /** The person behind [number]: its Filters key, so every spelling of one number is one person. */
    fun personKey(number: String): String = Filters.key(number)

    /** The conversation with [number], as SmsRepository.conversation takes it: the number as written. */
    fun smsThreadKey(number: String): String = number.trim()
}
