/*
 * Stand-in for the AmneziaWG tunnel library's BackendException. It moves no packets. The reason
 * is what DiagnosticEvents records for a failed backend call.
 */
package org.amnezia.awg.backend;

public final class BackendException extends Exception {
    public enum Reason {
        TUNNEL_MISSING_CONFIG,
        TUNNEL_NOT_RUNNING,
        VPN_NOT_AUTHORIZED,
        DNS_RESOLUTION_FAILURE
    }

    private final Reason reason;

    public BackendException(final Reason reason, final Throwable cause) {
        super(reason.name(), cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
