/*
 * Stand-in for the AmneziaWG tunnel library's [Interface] section. It moves no packets: the values
 * are parsed, checked and kept, and nothing configures a device from them.
 */
package org.amnezia.awg.config;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Interface {
    private final Key privateKey;
    private final Set<InetNetwork> addresses;
    private final Set<InetAddress> dnsServers;
    private final Set<String> dnsSearchDomains;
    private final Integer mtu;
    private final Set<String> includedApplications;
    private final Set<String> excludedApplications;
    /** AmneziaWG's obfuscation values Jc, Jmin, Jmax, S1, S2, H1-H4, by lower-case key. */
    private final Map<String, Long> obfuscation;

    private Interface(final Builder builder) {
        privateKey = builder.privateKey;
        addresses = Collections.unmodifiableSet(builder.addresses);
        dnsServers = Collections.unmodifiableSet(builder.dnsServers);
        dnsSearchDomains = Collections.unmodifiableSet(builder.dnsSearchDomains);
        mtu = builder.mtu;
        includedApplications = Collections.unmodifiableSet(builder.includedApplications);
        excludedApplications = Collections.unmodifiableSet(builder.excludedApplications);
        obfuscation = Collections.unmodifiableMap(new LinkedHashMap<>(builder.obfuscation));
    }

    public Set<String> getIncludedApplications() {
        return includedApplications;
    }

    public Set<String> getExcludedApplications() {
        return excludedApplications;
    }

    static final class Builder {
        private Key privateKey;
        private final Set<InetNetwork> addresses = new LinkedHashSet<>();
        private final Set<InetAddress> dnsServers = new LinkedHashSet<>();
        private final Set<String> dnsSearchDomains = new LinkedHashSet<>();
        private Integer mtu;
        private final Set<String> includedApplications = new LinkedHashSet<>();
        private final Set<String> excludedApplications = new LinkedHashSet<>();
        private final Map<String, Long> obfuscation = new LinkedHashMap<>();

        void parse(final String key, final String value) throws BadConfigException {
            switch (key.toLowerCase(Locale.ROOT)) {
                case "privatekey":
                    privateKey = Key.parse("PrivateKey", value);
                    break;
                case "address":
                    for (final String item : Config.list(value)) addresses.add(InetNetwork.parse("Address", item));
                    break;
                case "dns":
                    for (final String item : Config.list(value)) {
                        // A non-numeric entry is a search domain, as in wg-quick; it is never resolved.
                        if (item.matches("[0-9.]+") || item.contains(":")) {
                            dnsServers.add(InetNetwork.parseNumeric("DNS", item));
                        } else {
                            dnsSearchDomains.add(item);
                        }
                    }
                    break;
                case "mtu":
                    mtu = Numbers.parseInt("MTU", value, 576, 65535);
                    break;
                case "includedapplications":
                    includedApplications.addAll(Config.list(value));
                    break;
                case "excludedapplications":
                    excludedApplications.addAll(Config.list(value));
                    break;
                case "jc":
                case "jmin":
                case "jmax":
                case "s1":
                case "s2":
                    obfuscation.put(key.toLowerCase(Locale.ROOT), (long) Numbers.parseInt(key, value, 0, 65535));
                    break;
                case "h1":
                case "h2":
                case "h3":
                case "h4":
                    obfuscation.put(key.toLowerCase(Locale.ROOT), Numbers.parseLong(key, value, 0L, 0xFFFFFFFFL));
                    break;
                default:
                    throw new BadConfigException("Unknown key in [Interface]: " + key);
            }
        }

        /**
         * Only the private key is checked here. The library's build also refuses an [Interface]
         * that lists both IncludedApplications and ExcludedApplications, which this stub keeps
         * side by side.
         */
        Interface build() throws BadConfigException {
            if (privateKey == null) throw new BadConfigException("[Interface] has no PrivateKey");
            return new Interface(this);
        }
    }
}
