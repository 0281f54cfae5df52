/*
 * Reduces phone numbers to comparable keys, so contact entries from different sources can be
 * matched by the numbers they share.
 */
package app.zenvavan.android.data

/** Contact matching by phone number. */
object ContactMerge {

    /**
     * The digits of [number] (digits of any script fold to ASCII), cut to the last 10 so that
     * one number gives the same key in every format.
     */
    fun normalize(number: String): String {
        val digits = StringBuilder()
        for (c in number) {
            val d = Character.digit(c, 10)
            if (d >= 0) digits.append('0' + d)
        }
        // Example: "+1 555 010 0199" gives the digits 15550100199, which is eleven, so the key is
        // 5550100199. An input with no digits gives the empty string.
        return if (digits.length > 10) digits.substring(digits.length - 10) else digits.toString()
    }

    data class Entry(
        val name: String,
        val numbers: List<Pair<String, String>>, // number, label
        val id: String? = null,
        val ours: Boolean = false,
        val localOnly: Boolean = false,
    ) {
        /** Normalized matching keys: each number's last 10 digits; numbers without digits are dropped. */
        val keys: Set<String>
            get() = numbers.map { (n, _) -> normalize(n) }.filter { it.isNotEmpty() }.toSet()
    }
}
