package app.zenvavan.protocol;

import app.zenvavan.android.Frame;

/**
 * Frame variant that wraps a byte payload, stored without copying.
 */
public final class Frame$Data extends Frame {
    public final byte[] bytes;

    public Frame$Data(byte[] bytes) {
        this.bytes = bytes;
    }
}
