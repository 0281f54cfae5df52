package app.zenvavan.android.ai

// A device: its id and its name.
data class AiDevice(val id: String, val name: String)
