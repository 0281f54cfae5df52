/*
 * Whether links may use Opus audio. OpusCodec only decodes, and a link that asked for Opus would
 * also have to be sent Opus, so until there is an encoder every link uses pcm16.
 */
package app.zenvavan.android

object Opus {
    /** False while there is no Opus encoder to send with. */
    fun available(): Boolean = false
}
