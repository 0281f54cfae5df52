package app.zenvavan.protocol;

import app.zenvavan.android.Frame;

/**
 * Frame variant holding audio as a short array of PCM samples alongside a raw byte array.
 */
public final class Frame$Audio extends Frame {
    public final short[] pcm;
    public final byte[] raw;

    public Frame$Audio(short[] pcm, byte[] raw) {
        this.pcm = pcm;
        this.raw = raw;
    }
}
