/*
 * Stand-in for the AmneziaWG tunnel library's key type. It moves no packets: the key is only
 * checked and kept, never used for cryptography.
 */
package org.amnezia.awg.config;

import java.util.Base64;

public final class Key {
    private final byte[] bytes;

    private Key(final byte[] bytes) {
        this.bytes = bytes;
    }

    /** A wg-quick key is 32 bytes in standard Base64 (44 characters). */
    static Key parse(final String field, final String base64) throws BadConfigException {
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (final IllegalArgumentException error) {
            throw new BadConfigException("Bad " + field + ": not Base64");
        }
        if (bytes.length != 32) throw new BadConfigException("Bad " + field + ": not a 32-byte key");
        return new Key(bytes);
    }
}
