/*
 * Holds a reaction as its emoji, the quoted text it refers to and whether it was removed. It
 * compares and hashes by all three values, so equal reactions collapse in sets and map keys.
 */
package app.zenvavan.protocol

class ParsedReaction(
    val emoji: String,
    val quoted: String,
    val removed: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedReaction) return false
        if (emoji != other.emoji) return false
        if (removed != other.removed) return false
        if (quoted != other.quoted) return false
        return true
    }

    /**
     * All three fields take part, each folded in with multiplier 31 in the same order equals
     * checks them, keeping hashCode consistent with equals.
     */
    override fun hashCode(): Int {
        var result = emoji.hashCode()
        result = 31 * result + removed.hashCode()
        result = 31 * result + quoted.hashCode()
        return result
    }

    override fun toString(): String {
        return "ParsedReaction(emoji=$emoji, removed=$removed, quoted=$quoted)"
    }
}
