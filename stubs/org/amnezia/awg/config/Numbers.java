/*
 * Part of the stand-in for the AmneziaWG tunnel library (it moves no packets): number fields of a
 * wg-quick config, each refused with BadConfigException when out of range.
 */
package org.amnezia.awg.config;

final class Numbers {
    private Numbers() {
    }

    static int parseInt(final String field, final String text, final int min, final int max)
            throws BadConfigException {
        return (int) parseLong(field, text, min, max);
    }

    static long parseLong(final String field, final String text, final long min, final long max)
            throws BadConfigException {
        final long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (final NumberFormatException error) {
            throw new BadConfigException("Bad " + field + ": " + text);
        }
        if (value < min || value > max) throw new BadConfigException("Bad " + field + ": " + text);
        return value;
    }
}
