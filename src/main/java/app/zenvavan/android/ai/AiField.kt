package app.zenvavan.android.ai

/**
 * One detail picked out of a message. [type] is one of
 * AiExtract.TYPES (anything else lands as "other"), [label] is a few
 * words saying what it is ("Order number"), [value] is the detail itself.
 */
data class AiField(val type: String, val label: String, val value: String)
