/*
 * A failed call to the g1 API. code is the error name the server answered with, for example
 * "ended" or "server"; it is null when no answer came at all (no network, a cancelled push).
 */
package app.zenvavan.android.data

class ApiException(val code: String? = null) : Exception(code ?: "no answer")
