/*
 * Re-encodes image bytes as a small JPEG in three stages. A bounds-only decode picks a
 * power-of-two sample size, and a sampled decode is then scaled exactly down to the target edge.
 * JPEG compression runs at falling qualities until the output fits the byte limit. Both bitmaps
 * are recycled whichever way the method returns.
 */
package app.zenvavan.android.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Shrinks contact portraits into small JPEGs. */
object ContactPhotos {

    /** JPEG qualities tried in order, best first. */
    private val QUALITIES = listOf(85, 75, 65, 55, 45, 35)

    /**
     * Returns a JPEG no larger than [maxDimension]×[maxDimension]px and no larger than
     * [maxBytes]. Downsampling decodes near the target first, so a very large camera frame is
     * never decoded in full merely to be scaled into a small contact photo. Null means the
     * source was not an image, or no quality fits into [maxBytes].
     */
    fun jpeg(
        bytes: ByteArray,
        maxDimension: Int,
        maxBytes: Int,
    ): ByteArray? {
        if (bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles the sample while both halved edges still reach maxDimension, so the sampled
        // image never falls below the target. Example: 4000×3000 with maxDimension 256 stops at
        // sample 8 (500×375), since 16 would give 250 on the long edge.
        while (bounds.outWidth / (sample * 2) >= maxDimension && bounds.outHeight / (sample * 2) >= maxDimension) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // Scales the longer edge to maxDimension and never enlarges. Example: 500×375 becomes
        // 256×192 at a ratio of 0.512.
        val ratio = minOf(1F, maxDimension.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = if (ratio < 1F) {
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded

        return try {
            for (quality in QUALITIES) {
                val candidate = ByteArrayOutputStream().also {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
                }.toByteArray()
                if (candidate.size <= maxBytes) return candidate
            }
            null
        } finally {
            // The scaled bitmap is a separate object only when ratio is below 1, so it is recycled
            // apart from decoded only then.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }
}
