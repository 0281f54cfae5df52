/*
 * Holds one pairing offer as final references; the secret array and host list are stored as
 * passed, not copied, so later changes by the caller show through.
 */
package app.zenvavan.protocol;

import java.util.List;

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
}
