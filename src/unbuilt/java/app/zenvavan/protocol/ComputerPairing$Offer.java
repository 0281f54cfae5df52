/*
 * Holds one pairing offer as final references; the secret array and host list are stored as
 * passed, not copied, so later changes by the caller show through.
 */
package app.zenvavan.protocol;

import java.util.List;

/** A computer's pairing offer: the shared secret, the hosts and port to connect to, and its name and device. */
public final class ComputerPairing$Offer {
    public final byte[] secret;
    public final List hosts;
    public final int port;
    public final String name;
    public final String device;

    public ComputerPairing$Offer(byte[] secret, List hosts, int port, String name, String device) {
        this.secret = secret;
        this.hosts = hosts;
        this.port = port;
        this.name = name;
        this.device = device;
    }
}
