/*
 * Notes come either from a site URL or from a named file with its text.
 */
package app.zenvavan.android.ui

sealed class NotesSource {
    data class Site(val url: String) : NotesSource()
    data class File(val name: String, val text: String) : NotesSource()
}
