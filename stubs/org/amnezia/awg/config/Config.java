/*
 * Stand-in for the AmneziaWG tunnel library's Config (a device-level VPN backend with native code
 * that no registry serves). It moves no packets. parse reads the wg-quick text the app saves:
 * [Interface] (PrivateKey, Address, DNS, MTU, IncludedApplications, ExcludedApplications, Jc, Jmin,
 * Jmax, S1, S2, H1-H4) and any number of [Peer] (PublicKey, PresharedKey, AllowedIPs, Endpoint,
 * PersistentKeepalive). Keys are case-insensitive and '#' starts a comment. A missing [Interface],
 * an unknown section or key, or a bad key, address or number throws BadConfigException.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Config {
    private final Interface anInterface;
    private final List<Peer> peers;

    private Config(final Interface anInterface, final List<Peer> peers) {
        this.anInterface = anInterface;
        this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
    }

    public static Config parse(final InputStream stream) throws IOException, BadConfigException {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        final Builder builder = new Builder();
        Interface.Builder interfaceBuilder = null;
        Peer.Builder peerBuilder = null;
        boolean inInterface = false;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            final int comment = line.indexOf('#');
            final String text = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (text.isEmpty()) continue;
            if (text.startsWith("[")) {
                if (peerBuilder != null) builder.addPeer(peerBuilder.build());
                peerBuilder = null;
                inInterface = false;
                if ("[Interface]".equalsIgnoreCase(text)) {
                    if (interfaceBuilder != null) throw new BadConfigException("Second [Interface] on line " + lineNumber);
                    interfaceBuilder = new Interface.Builder();
                    inInterface = true;
                } else if ("[Peer]".equalsIgnoreCase(text)) {
                    peerBuilder = new Peer.Builder();
                } else {
                    throw new BadConfigException("Unknown section " + text + " on line " + lineNumber);
                }
                continue;
            }
            final int equals = text.indexOf('=');
            if (equals <= 0) throw new BadConfigException("Line " + lineNumber + " is not \"Key = Value\"");
            final String key = text.substring(0, equals).trim();
            final String value = text.substring(equals + 1).trim();
            try {
                if (inInterface) {
                    interfaceBuilder.parse(key, value);
                } else if (peerBuilder != null) {
                    peerBuilder.parse(key, value);
                } else {
                    throw new BadConfigException("Key " + key + " outside a section");
                }
            } catch (final BadConfigException error) {
                throw new BadConfigException(error.getMessage() + " (line " + lineNumber + ")");
            }
        }
        if (peerBuilder != null) builder.addPeer(peerBuilder.build());
        if (interfaceBuilder == null) throw new BadConfigException("Missing [Interface] section");
        return builder.setInterface(interfaceBuilder.build()).build();
    }

    /** Splits a comma-separated wg-quick value, dropping blank items. */
    static List<String> list(final String value) {
        final List<String> items = new ArrayList<>();
        for (final String item : value.split(",")) {
            if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return items;
    }

    public Interface getInterface() {
        return anInterface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    public static final class Builder {
        private Interface anInterface;
        private final List<Peer> peers = new ArrayList<>();

        public Builder setInterface(final Interface anInterface) {
            this.anInterface = anInterface;
            return this;
        }

        public Builder addPeer(final Peer peer) {
            peers.add(peer);
            return this;
        }

        /**
         * A Config without an [Interface] fails here with BadConfigException. The library's
         * Config.Builder.build throws IllegalArgumentException instead, so code that builds a
         * Config directly catches a different exception type with this stub than with the library.
         */
        public Config build() throws BadConfigException {
            if (anInterface == null) throw new BadConfigException("Missing [Interface] section");
            return new Config(anInterface, peers);
        }
    }
}
