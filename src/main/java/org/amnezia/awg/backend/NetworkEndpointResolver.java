/*
 * Rebuilds a tunnel Config in which each peer's endpoint hostname is replaced by a literal address
 * from the supplied Lookup, while the interface, keys, allowed IPs and keepalive are copied
 * unchanged. A single unresolvable peer fails the whole call.
 */
package org.amnezia.awg.backend;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.config.InetEndpoint;
import org.amnezia.awg.config.Peer;

final class NetworkEndpointResolver {
    /**
     * Matches the signature of InetAddress.getAllByName, so that method can be passed by reference
     * or swapped out in tests.
     */
    interface Lookup {
        InetAddress[] getAllByName(String host) throws UnknownHostException;
    }

    static Config resolve(final Config config, final Lookup lookup)
            throws UnknownHostException, BadConfigException {
        final Config.Builder builder = new Config.Builder().setInterface(config.getInterface());
        for (final Peer peer : config.getPeers()) {
            final Peer.Builder peerBuilder = new Peer.Builder()
                    .setPublicKey(peer.getPublicKey())
                    .addAllowedIps(peer.getAllowedIps());
            if (peer.getPreSharedKey().isPresent()) {
                peerBuilder.setPreSharedKey(peer.getPreSharedKey().get());
            }
            if (peer.getPersistentKeepalive().isPresent()) {
                peerBuilder.setPersistentKeepalive(peer.getPersistentKeepalive().get());
            }
            // Peers without an endpoint are copied with no lookup at all.
            if (peer.getEndpoint().isPresent()) {
                final InetEndpoint endpoint = peer.getEndpoint().get();
                final InetAddress[] addresses = lookup.getAllByName(endpoint.getHost());
                // Guards the addresses[0] read below; an empty result is treated the same as a
                // failed lookup.
                if (addresses.length == 0) {
                    throw new UnknownHostException("No addresses for VPN endpoint");
                }
                // Prefer the first IPv4 address, otherwise fall back to the first one returned.
                InetAddress address = addresses[0];
                for (final InetAddress candidate : addresses) {
                    if (candidate instanceof Inet4Address) {
                        address = candidate;
                        break;
                    }
                }
                final String resolvedHost =
                        address instanceof Inet4Address ? address.getHostAddress()
                                : '[' + address.getHostAddress() + ']';
                peerBuilder.parseEndpoint(resolvedHost + ':' + endpoint.getPort());
            }
            builder.addPeer(peerBuilder.build());
        }
        return builder.build();
    }

    /**
     * Holds only static code, so instances are never created.
     */
    private NetworkEndpointResolver() {
    }
}
