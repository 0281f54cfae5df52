package app.zenvavan.android.ai

// Why a call did not produce a value. [code] is a short word the caller
// can match on, such as empty.
class AiError(val code: String, message: String) : Exception(message)
