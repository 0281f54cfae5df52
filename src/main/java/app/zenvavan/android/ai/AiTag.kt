package app.zenvavan.android.ai

// A contact label: the contacts list is made of the same labels as the messages list
// (AiLabelSet.CONTACTS), so a tag is an AiLabel.
typealias AiTag = AiLabel
