/*
 * Holds one pairing offer as final references; the secret array and host list are stored as
 * passed, not copied, so later changes by the caller show through. parse reads an offer from the
 * text of the QR code a computer shows.
 */
package app.zenvavan.protocol;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pairing with a computer. */
public final class ComputerPairing {
    private ComputerPairing() {
    }

    /** A computer's pairing offer: the shared secret, the hosts and port to connect to, and its name and device. */
    public static final class Offer {
        public final byte[] secret;
        public final List<String> hosts;
        public final int port;
        public final String name;
        public final String device;

        public Offer(byte[] secret, List<String> hosts, int port, String name, String device) {
            this.secret = secret;
            this.hosts = hosts;
            this.port = port;
            this.name = name;
            this.device = device;
        }
    }

    /**
     * The offer in a computer's pairing code, or null when the text is not one. The code is JSON:
     * {"t":"computer","key":secret,"hosts":[address, ...],"port":n,"name":...,"device":...}, the
     * secret written as a pairing key is (32 bytes, URL-safe Base64 without padding).
     */
    public static Offer parse(String text) {
        try {
            JSONObject o = new JSONObject(text.trim());
            if (!"computer".equals(o.optString("t"))) return null;
            byte[] secret = Secure.INSTANCE.pairingKeyBytes(o.optString("key"));
            JSONArray a = o.optJSONArray("hosts");
            int port = o.optInt("port");
            if (secret == null || a == null || port <= 0 || port > 65535) return null;
            List<String> hosts = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) if (!a.optString(i).isEmpty()) hosts.add(a.optString(i));
            if (hosts.isEmpty()) return null;
            return new Offer(secret, hosts, port, o.optString("name"), o.optString("device"));
        } catch (JSONException e) {
            return null;
        }
    }
}
