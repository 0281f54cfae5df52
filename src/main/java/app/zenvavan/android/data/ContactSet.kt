/*
 * One contact as a peer sends it to be saved: ContactsRepository.save creates it when id is null
 * and edits contact id otherwise. A null detail leaves that kind as it is on the phone; keepNumbers
 * leaves the contact's numbers alone.
 */
package app.zenvavan.android.data

/** A contact to save: numbers and emails are (value, label) pairs. */
data class ContactSet(
    val id: Long?,
    val name: String,
    val numbers: List<Pair<String, String>>,
    val emails: List<Pair<String, String>>? = null,
    val org: String? = null,
    val job: String? = null,
    val note: String? = null,
    val photo: ByteArray? = null,
    val keepNumbers: Boolean = false,
)
