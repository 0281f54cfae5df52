/*
 * A value type pairing a text's body with whether the business sent it.
 */
package app.zenvavan.android.ai

/** A text, as the model reads it. */
class AiText(val body: String, val mine: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AiText) return false
        // Both fields take part, so the same body from each side is unequal.
        return mine == other.mine && body == other.body
    }

    /**
     * Uses the same two fields as equals, so equal texts hash alike.
     */
    override fun hashCode(): Int = mine.hashCode() * 31 + body.hashCode()

    override fun toString(): String = "AiText(mine=$mine, body=$body)"
}
