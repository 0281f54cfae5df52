package app.zenvavan.android.engine

/**
 * Linear resampling of 16-bit PCM by integer factors.
 */
object Resample {

    /** Linear 1:[factor] upsample. */
    fun up(input: ShortArray, factor: Int): ShortArray {
        // Returns the same array, not a copy, when factor is 1.
        if (factor == 1) return input
        val out = ShortArray(input.size * factor)
        for (i in input.indices) {
            val a = input[i]
            // The last sample has no successor, so it is repeated. With factor 2, [0, 100] becomes
            // [0, 50, 100, 100].
            val b = input.getOrElse(i + 1) { a }
            for (k in 0 until factor) {
                // Each value lies between a and b, so it always fits in a Short.
                out[i * factor + k] = (a + (b - a) * k / factor).toShort()
            }
        }
        return out
    }

    /**
     * Linear [factor]:1 downsample by averaging. Averaging is a crude
     * anti-alias.
     */
    fun down(input: ShortArray, factor: Int): ShortArray {
        if (factor == 1) return input.copyOf()
        // Trailing samples that do not fill a whole group are dropped. Five samples with factor 2
        // give two outputs.
        val out = ShortArray(input.size / factor)
        for (i in out.indices) {
            var s = 0
            for (k in 0 until factor) s += input[i * factor + k]
            out[i] = (s / factor).toShort()
        }
        return out
    }
}
