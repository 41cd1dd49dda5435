/*
 * Stand-in for the AmneziaWG tunnel library's [Peer] section. It moves no packets: the values are
 * parsed, checked and kept; the endpoint is resolved by the backend stand-in, never contacted.
 */
package org.amnezia.awg.config;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class Peer {
    private final Key publicKey;
    private final Key preSharedKey;
    private final Set<InetNetwork> allowedIps;
    private final InetEndpoint endpoint;
    private final Integer persistentKeepalive;

    private Peer(final Builder builder) {
        publicKey = builder.publicKey;
        preSharedKey = builder.preSharedKey;
        allowedIps = Collections.unmodifiableSet(new LinkedHashSet<>(builder.allowedIps));
        endpoint = builder.endpoint;
        persistentKeepalive = builder.persistentKeepalive;
    }

    public Key getPublicKey() {
        return publicKey;
    }

    public Optional<Key> getPreSharedKey() {
        return Optional.ofNullable(preSharedKey);
    }

    public Set<InetNetwork> getAllowedIps() {
        return allowedIps;
    }

    public Optional<InetEndpoint> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    public Optional<Integer> getPersistentKeepalive() {
        return Optional.ofNullable(persistentKeepalive);
    }

    public static final class Builder {
        private Key publicKey;
        private Key preSharedKey;
        private final Set<InetNetwork> allowedIps = new LinkedHashSet<>();
        private InetEndpoint endpoint;
        private Integer persistentKeepalive;

        public Builder setPublicKey(final Key publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Builder setPreSharedKey(final Key preSharedKey) {
            this.preSharedKey = preSharedKey;
            return this;
        }

        public Builder addAllowedIps(final Collection<InetNetwork> networks) {
            allowedIps.addAll(networks);
            return this;
        }

        /**
         * Any value is kept, 0 included, so a keepalive of 0 reads back as Optional.of(0). The
         * library's setter range-checks the value and stores 0 as an empty Optional, meaning off.
         */
        public Builder setPersistentKeepalive(final int seconds) {
            persistentKeepalive = seconds;
            return this;
        }

        public Builder parseEndpoint(final String endpoint) throws BadConfigException {
            this.endpoint = InetEndpoint.parse(endpoint);
            return this;
        }

        void parse(final String key, final String value) throws BadConfigException {
            switch (key.toLowerCase(Locale.ROOT)) {
                case "publickey":
                    setPublicKey(Key.parse("PublicKey", value));
                    break;
                case "presharedkey":
                    setPreSharedKey(Key.parse("PresharedKey", value));
                    break;
                case "allowedips":
                    for (final String item : Config.list(value)) allowedIps.add(InetNetwork.parse("AllowedIPs", item));
                    break;
                case "endpoint":
                    parseEndpoint(value);
                    break;
                case "persistentkeepalive":
                    if (!"off".equalsIgnoreCase(value.trim())) {
                        setPersistentKeepalive(Numbers.parseInt("PersistentKeepalive", value, 0, 65535));
                    }
                    break;
                default:
                    throw new BadConfigException("Unknown key in [Peer]: " + key);
            }
        }

        /**
         * A [Peer] without PublicKey fails here with BadConfigException. The library's
         * Peer.Builder.build throws IllegalArgumentException instead.
         */
        public Peer build() throws BadConfigException {
            if (publicKey == null) throw new BadConfigException("[Peer] has no PublicKey");
            return new Peer(this);
        }
    }
}
