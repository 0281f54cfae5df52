/*
 * One adb protocol message: the six header words and the payload. The short constructors fill
 * in the payload length, the checksum (a plain sum of the payload bytes) and the magic (the
 * command's complement) the way adbd checks them; the long one keeps a header as read.
 */
package app.zenvavan.android.adb

class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val dataLength: Int,
    val dataCrc32: Int,
    val magic: Int,
    val data: ByteArray?,
) {
    constructor(command: Int, arg0: Int, arg1: Int, data: ByteArray?) : this(
        command, arg0, arg1, data?.size ?: 0, data?.sumOf { it.toInt() and 0xff } ?: 0, command.inv(), data,
    )

    /** A text payload goes out NUL-terminated, as adbd reads service names and banners. */
    constructor(command: Int, arg0: Int, arg1: Int, data: String) : this(command, arg0, arg1, (data + "\u0000").toByteArray())
}
