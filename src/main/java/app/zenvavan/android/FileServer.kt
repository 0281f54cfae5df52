/*
 * Serves the files slot of a peer (ClientServer answers its requests inline on the link's reader
 * thread): lists the folders of the phone's shared storage, sends files, takes uploads and makes
 * thumbnails. Everything stays under the storage root and needs All files access; without it
 * each request throws NoAccess. A file goes to the peer as file_data parts of Base64; an upload
 * arrives as data frames after file_put and is kept under a temporary name until file_done.
 */
package app.zenvavan.android

import android.content.Context
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.Environment
import android.util.Base64
import android.util.Size
import android.webkit.MimeTypeMap
import app.zenvavan.protocol.FrameWriter
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

class FileServer(private val context: Context) {
    /** All files access is off, so the shared storage cannot be read or written. */
    class NoAccess : Exception("All files access is off")

    /** One upload: the bytes go to [temp] until all [size] of them arrived, then it becomes [target]. */
    class Upload(val target: File, val temp: File, val size: Long) {
        val out: OutputStream = FileOutputStream(temp)
        var received = 0L
        /** Why the upload failed; once set, later bytes are ignored. */
        @Volatile var failure: String? = null

        fun discard() {
            runCatching { out.close() }
            temp.delete()
        }
    }

    /** The upload in progress on each files slot, by the slot's writer. */
    val uploads = ConcurrentHashMap<FrameWriter, Upload>()

    /**
     * One page of a folder: {"path","items":[{"name","dir","size","time"}],"total","more"}, folders
     * first, then by name. The request gives path (relative to the storage root, "" for the root),
     * offset and limit (at most 500).
     */
    fun list(message: JSONObject): JSONObject {
        val dir = resolve(message.optString("path"))
        if (!dir.isDirectory) throw FileNotFoundException("No such folder")
        val offset = message.optInt("offset").coerceAtLeast(0)
        val limit = message.optInt("limit", 200).coerceIn(1, 500)
        val all = (dir.listFiles() ?: emptyArray())
            .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
        val items = JSONArray()
        for (f in all.drop(offset).take(limit)) {
            items.put(JSONObject().put("name", f.name).put("dir", f.isDirectory)
                .put("size", if (f.isDirectory) 0L else f.length()).put("time", f.lastModified()))
        }
        return JSONObject().put("path", relative(dir)).put("items", items)
            .put("total", all.size).put("more", offset + limit < all.size)
    }

    /**
     * Starts an upload of size bytes into the folder path under name; the data frames that follow
     * go to it (ClientServer.onData). An earlier unfinished upload on this slot is dropped.
     */
    fun startUpload(message: JSONObject, rid: Any?, writer: FrameWriter) {
        val dir = resolve(message.optString("path"))
        if (!dir.isDirectory) throw FileNotFoundException("No such folder")
        // The name is one path element: no folders in it, and no "." or "..".
        val name = message.optString("name").substringAfterLast('/').trim()
        if (name.isEmpty() || name == "." || name == "..") throw IOException("No file name")
        val size = message.optLong("size", -1L)
        if (size < 0) throw IOException("No file size")
        if (size > dir.usableSpace) throw IOException("Not enough room on the phone")
        uploads.remove(writer)?.discard()
        uploads[writer] = Upload(File(dir, name), File(dir, ".$name.part"), size)
        writer.send(JSONObject().put("t", "file_put").put("rid", rid).put("ok", true))
    }

    /** Ends this slot's upload: a complete one takes its name, anything else is thrown away. */
    fun finishUpload(rid: Any?, writer: FrameWriter) {
        val up = uploads.remove(writer) ?: throw IOException("No upload is open")
        runCatching { up.out.close() }
        up.failure?.let { up.discard(); throw IOException(it) }
        if (up.received != up.size) {
            up.discard()
            throw IOException("Only ${up.received} of ${up.size} bytes arrived")
        }
        if (up.target.exists() && !up.target.delete() || !up.temp.renameTo(up.target)) {
            up.discard()
            throw IOException("The file couldn't be saved")
        }
        BridgeService.log("A file (${up.size / 1024} KB) saved in ${relative(up.target.parentFile ?: root())}")
        writer.send(JSONObject().put("t", "file_done").put("rid", rid).put("ok", true)
            .put("path", relative(up.target)))
    }

    /** A JPEG thumbnail of an image or video, {"data": Base64}, at most size pixels on a side (default 256). */
    fun thumbnail(message: JSONObject): JSONObject {
        val file = resolve(message.optString("path"))
        if (!file.isFile) throw FileNotFoundException("No such file")
        val side = message.optInt("size", 256).coerceIn(32, 1024)
        val mime = mimeOf(file)
        val bitmap: Bitmap = when {
            mime.startsWith("image/") -> ThumbnailUtils.createImageThumbnail(file, Size(side, side), null)
            mime.startsWith("video/") -> ThumbnailUtils.createVideoThumbnail(file, Size(side, side), null)
            else -> throw IOException("No thumbnail for this file")
        }
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        bitmap.recycle()
        return JSONObject().put("path", relative(file)).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    companion object {
        /** Raw bytes per file_data part; Base64 makes 64 000 characters of them. */
        private const val PART = 48_000

        fun root(): File = Environment.getExternalStorageDirectory().canonicalFile

        /** The file at path under the storage root; throws without All files access or for a path that leaves the root. */
        fun resolve(path: String): File {
            if (!Environment.isExternalStorageManager()) throw NoAccess()
            val root = root()
            val file = File(root, path.trimStart('/')).canonicalFile
            if (file != root && !file.path.startsWith(root.path + File.separator)) throw IOException("Outside the shared storage")
            return file
        }

        fun relative(file: File): String = file.path.removePrefix(root().path).trimStart('/')

        fun mimeOf(file: File): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"

        /**
         * Sends the file at the request's path in file_data parts: {"rid","part","parts","size",
         * "name","mime","data"}, every part with the request's rid. An empty file is one empty part.
         */
        fun send(message: JSONObject, rid: Any?, writer: FrameWriter) {
            val file = resolve(message.optString("path"))
            if (!file.isFile) throw FileNotFoundException("No such file")
            val size = file.length()
            val parts = maxOf(1L, (size + PART - 1) / PART)
            val mime = mimeOf(file)
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(PART)
                for (i in 0 until parts) {
                    // Fills the whole buffer unless the file ends first.
                    var n = 0
                    while (n < PART) {
                        val r = input.read(buffer, n, PART - n)
                        if (r < 0) break
                        n += r
                    }
                    writer.send(JSONObject().put("t", "file_data").put("rid", rid).put("part", i).put("parts", parts)
                        .put("size", size).put("name", file.name).put("mime", mime)
                        .put("data", Base64.encodeToString(buffer, 0, n, Base64.NO_WRAP)))
                }
            }
            BridgeService.log("A file (${size / 1024} KB) sent from ${relative(file.parentFile ?: root())}")
        }
    }
}
