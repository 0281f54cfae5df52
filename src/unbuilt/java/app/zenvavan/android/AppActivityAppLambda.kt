/*
 * Runs one of three coroutine bodies, chosen by kind, as a single suspend function object, casting
 * the two untyped arguments to whatever that body needs. Kind 0 clears an activity flag. Kind 1
 * launches two drag tasks. Any other kind copies a picked document into the cache and decodes it.
 */
package app.zenvavan.android

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.text.TextDragObserver
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The types of first and second must match kind, or the cast throws ClassCastException.
 */
class AppActivityAppLambda(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {
            0 -> {
                val activity = first as AppActivity
                if (activity.openAccount) activity.openAccount = false
                Unit
            }
            1 -> {
                val scope1 = first as PointerInputScope
                val observer = second as TextDragObserver
                // Both launches are children of the given scope and run concurrently; the branch
                // returns the Job of the second launch.
                scope.launch { cursorHandleDragLambda(scope1, observer, 1) }
                scope.launch { cursorHandleDragLambda(scope1, observer, 2) }
            }
            else -> {
                val context = first as Context
                val uri = second as Uri
                val tmp = File(context.cacheDir, "greeting-pick")
                // Copy the picked document into the cache; a failed copy removes the partial file
                // and rethrows.
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(tmp).use { out -> input.copyTo(out) }
                    } ?: throw FileNotFoundException("No stream for $uri")
                }.onFailure { tmp.delete() }.getOrThrow()
                val ss = Xlsx.decode(tmp)
                // The result is decoded before the temporary file is deleted, and it is returned
                // as the branch value.
                tmp.delete()
                ss
            }
        }
    }
}
