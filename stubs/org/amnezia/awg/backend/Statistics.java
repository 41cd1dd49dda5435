/*
 * Stand-in for the AmneziaWG tunnel library's traffic statistics. It moves no packets, so both
 * counters stay at zero.
 */
package org.amnezia.awg.backend;

public final class Statistics {
    private final long rx;
    private final long tx;

    Statistics(final long rx, final long tx) {
        this.rx = rx;
        this.tx = tx;
    }

    public long totalRx() {
        return rx;
    }

    public long totalTx() {
        return tx;
    }
}
