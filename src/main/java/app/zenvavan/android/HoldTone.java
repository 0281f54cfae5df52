/*
 * Builds one fixed 16 kHz sample buffer when constructed, a tone pattern for kind 1 and a melody
 * otherwise. position is public and this class never changes it, so whatever plays loop must
 * advance it and wrap it.
 */
package app.zenvavan.android;

/**
 * Precomputed 16 kHz hold audio: kind 1 is a beep pattern, any other kind a short melody.
 * [position] is the playback index into [loop].
 */
public final class HoldTone {
    public final short[] loop;
    public int position;

    public HoldTone(int kind) {
        loop = kind == 1 ? lobby() : melody();
    }

    /** One second of 425 Hz with 10 ms fade-in and fade-out, then four seconds of silence. */
    private static short[] lobby() {
        final int rate = 16000;
        // 16000 × 5 = 80000 samples. Only the first 16000 are written, and Java zero-fills the
        // rest, which gives the four silent seconds.
        final short[] samples = new short[rate * 5];
        for (int i = 0; i < rate; i++) {
            // At 16 kHz, 160 samples is 10 ms. fade reaches 1.0 at i = 160 and falls back to 0 at
            // i = 15999.
            double fade = Math.min(1.0, Math.min(i, rate - 1 - i) / 160.0);
            samples[i] = (short) (Math.sin(2 * Math.PI * 425 * i / rate) * fade * 5000);
        }
        return samples;
    }

    /** Eight notes of 0.45 s, each a fundamental plus its octave under a fast attack and slow decay. */
    private static short[] melody() {
        final int rate = 16000;
        final double[] prog = {329.63, 392.00, 523.25, 392.00, 329.63, 392.00, 587.33, 392.00};
        // 7200 / 16000 = 0.45 s per note, so the buffer holds 8 × 7200 = 57600 samples.
        final int per = 7200;
        final short[] s = new short[per * prog.length];
        int i = 0;
        for (double f : prog) {
            for (int n = 0; n < per; n++, i++) {
                double t = n / (double) rate;
                // The attack factor is near 1 after about 0.05 s. At the note's end, 0.45 s, the
                // decay is e^(-2.025) ≈ 0.13.
                double adsr = (1 - Math.exp(-t * 60)) * Math.exp(-t * 4.5);
                double acoustic = 0.8 * Math.sin(2 * Math.PI * f * t)
                        + 0.2 * Math.sin(2 * Math.PI * 2 * f * t);
                // 0.8 + 0.2 = 1 and the envelope stays below 1, so samples stay within ±6500 and
                // well inside the short range.
                s[i] = (short) (acoustic * adsr * 6500);
            }
        }
        return s;
    }
}
