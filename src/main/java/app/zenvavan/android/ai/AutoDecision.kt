/*
 * A closed set of outcomes, so a when over it must cover Fixed, FromNotes and Skip.
 */
package app.zenvavan.android.ai

/**
 * What to do with an incoming message: send a fixed reply, build one
 * from the business's notes, or skip it for a stated reason.
 */
sealed class AutoDecision {
    object Fixed : AutoDecision()
    object FromNotes : AutoDecision()
    data class Skip(val why: String) : AutoDecision()
}
