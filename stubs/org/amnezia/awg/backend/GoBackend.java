/*
 * Stand-in for the AmneziaWG tunnel library's GoBackend (a device-level VPN backend with native
 * code that no registry serves). IT MOVES NO PACKETS: no tun device is created, no socket is
 * opened and no handshake is sent. It keeps the state the app reads: one tunnel at a time is UP;
 * setState(UP) resolves the peers' endpoints through NetworkEndpointResolver (a failed lookup fails
 * the call), marks the tunnel up, calls onStateChange and reports a handshake through the status
 * callback; DOWN undoes that; refreshNetwork moves the tunnel to the given network and raises the
 * transport generation. Each step is reported through the diagnostic callback with event names
 * from DiagnosticEvents' list. Traffic counters stay at zero.
 */
package org.amnezia.awg.backend;

import android.content.Context;
import android.net.Network;
import android.net.VpnService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.Config;

public final class GoBackend {
    public interface DiagnosticCallback {
        void onEvent(String event, Map<String, Object> fields, Throwable throwable);
    }

    public interface StatusCallback {
        void onStatusChanged(boolean connected);
    }

    private final Context context;
    private DiagnosticCallback diagnosticCallback;
    private StatusCallback statusCallback;
    private Tunnel currentTunnel;
    private Config currentConfig;
    private Network network;
    private long transportGeneration;
    /** Seconds since the epoch of the last reported handshake, 0 when none. */
    private long lastHandshake;

    public GoBackend(final Context context) {
        this.context = context.getApplicationContext();
    }

    public String getVersion() {
        return "stand-in";
    }

    public void setDiagnosticCallback(final DiagnosticCallback callback) {
        diagnosticCallback = callback;
    }

    public void setStatusCallback(final StatusCallback callback) {
        statusCallback = callback;
    }

    public synchronized long getTransportGeneration() {
        return transportGeneration;
    }

    public synchronized String getTunInterfaceName() {
        return currentTunnel != null ? "tun0" : null;
    }

    public synchronized Tunnel.State getState(final Tunnel tunnel) {
        return tunnel == currentTunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public synchronized Statistics getStatistics(final Tunnel tunnel) {
        return new Statistics(0L, 0L);
    }

    public synchronized long getLastHandshake(final Tunnel tunnel) {
        return tunnel == currentTunnel ? lastHandshake : 0L;
    }

    public synchronized void setInitialUnderlyingNetwork(final Network network) {
        this.network = network;
    }

    /** The current transport is no longer usable: the handshake on it counts as lost. */
    public synchronized void invalidateNetwork() {
        if (currentTunnel == null) return;
        event("connection.invalidated");
        lastHandshake = 0L;
        if (statusCallback != null) statusCallback.onStatusChanged(false);
    }

    public synchronized void refreshNetwork(final Tunnel tunnel, final Network network) throws BackendException {
        if (tunnel != currentTunnel) throw new BackendException(BackendException.Reason.TUNNEL_NOT_RUNNING, null);
        event("socket.bind_started");
        this.network = network;
        transportGeneration++;
        event("socket.bound");
        handshake();
    }

    public synchronized Tunnel.State setState(final Tunnel tunnel, Tunnel.State state, final Config config)
            throws BackendException {
        final Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.DOWN) {
            if (current == Tunnel.State.DOWN) return current;
            event("transport.stopping");
            currentTunnel = null;
            currentConfig = null;
            lastHandshake = 0L;
            event("native.stopped");
            tunnel.onStateChange(Tunnel.State.DOWN);
            if (statusCallback != null) statusCallback.onStatusChanged(false);
            return Tunnel.State.DOWN;
        }
        if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG, null);
        if (VpnService.prepare(context) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED, null);
        }
        event("dns.started");
        final Config resolved;
        try {
            resolved = NetworkEndpointResolver.resolve(config, InetAddress::getAllByName);
        } catch (final UnknownHostException | BadConfigException error) {
            throw new BackendException(BackendException.Reason.DNS_RESOLUTION_FAILURE, error);
        }
        event("dns.completed");
        // One tunnel at a time: a different tunnel that is up goes down first.
        if (currentTunnel != null && currentTunnel != tunnel) setState(currentTunnel, Tunnel.State.DOWN, null);
        event("config.accepted");
        event("tun.establish_started");
        currentTunnel = tunnel;
        currentConfig = resolved;
        transportGeneration++;
        event("tun.established");
        event("native.started");
        tunnel.onStateChange(Tunnel.State.UP);
        handshake();
        return Tunnel.State.UP;
    }

    /** Reports the handshake a real backend would wait for; no packet is sent. */
    private void handshake() {
        event("handshake.wait_started");
        lastHandshake = System.currentTimeMillis() / 1000;
        event("handshake.succeeded");
        if (statusCallback != null) statusCallback.onStatusChanged(true);
    }

    private void event(final String name) {
        if (diagnosticCallback == null) return;
        final Map<String, Object> fields = new HashMap<>();
        fields.put("generation", transportGeneration);
        fields.put("count", currentConfig != null ? currentConfig.getPeers().size() : 0);
        diagnosticCallback.onEvent(name, fields, null);
    }
}
