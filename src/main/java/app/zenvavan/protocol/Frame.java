package app.zenvavan.protocol;

import org.json.JSONObject;

/**
 * One frame read off a link: a JSON message, raw data, or audio. {@link FrameReader} makes them.
 */
public abstract class Frame {
    private Frame() {
    }

    /**
     * Frame variant that carries one JSON object message, held by reference.
     */
    public static final class Json extends Frame {
        public final JSONObject message;

        public Json(JSONObject message) {
            this.message = message;
        }
    }

    /**
     * Frame variant that wraps a byte payload, stored without copying.
     */
    public static final class Data extends Frame {
        public final byte[] bytes;

        public Data(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Frame variant holding audio as a short array of PCM samples alongside a raw byte array.
     * The raw bytes are the payload as sent; pcm reads them as 16-bit little-endian samples, which
     * is the audio itself unless the link negotiated another codec.
     */
    public static final class Audio extends Frame {
        public final short[] pcm;
        public final byte[] raw;

        public Audio(short[] pcm, byte[] raw) {
            this.pcm = pcm;
            this.raw = raw;
        }
    }
}
