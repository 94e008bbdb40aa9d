// Stand-in for the host's (Minecraft's) type of the same name: no part of the mod.
package net.minecraft.client.multiplayer.resolver;

import java.net.IDN;

/** A "host[:port]" server address. */
public final class ServerAddress {
    private ServerAddress() {
    }

    public static boolean isValidAddress(String address) {
        String host = address;
        int colon = address.lastIndexOf(':');
        if (colon >= 0 && address.indexOf(':') == colon) {
            host = address.substring(0, colon);
            try {
                int port = Integer.parseInt(address.substring(colon + 1));
                if (port < 1 || port > 65535) {
                    return false;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        try {
            return !host.isBlank() && !IDN.toASCII(host).isEmpty();
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }
}
