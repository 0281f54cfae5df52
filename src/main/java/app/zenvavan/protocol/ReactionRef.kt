/*
 * Represents a reaction aimed at a target given by to, carrying the emoji and a removal flag. Two
 * instances are equal exactly when all three fields match, which suits deduplication and map keys.
 */
package app.zenvavan.protocol

class ReactionRef(
    val to: String,
    val emoji: String,
    val removed: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReactionRef) return false
        if (to != other.to) return false
        if (emoji != other.emoji) return false
        if (removed != other.removed) return false
        return true
    }

    /**
     * The hash combines to, then emoji, then removed with multiplier 31. It covers exactly the
     * fields equals compares.
     */
    override fun hashCode(): Int {
        var result = to.hashCode()
        result = 31 * result + emoji.hashCode()
        result = 31 * result + removed.hashCode()
        return result
    }

    override fun toString(): String {
        return "ReactionRef(to=$to, emoji=$emoji, removed=$removed)"
    }
}
