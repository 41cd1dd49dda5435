package com.elremex.android

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.config.Config

/** A config the stand-in accepts; [host] is the peer's endpoint host. */
internal fun vpnConfig(host: String = "vpn-api.example") = """
    [Interface]
    PrivateKey = ${"A".repeat(43)}=
    Address = 10.8.0.2/32
    DNS = 10.8.0.1
    MTU = 1280
    Jc = 4
    Jmin = 40
    Jmax = 70
    H1 = 4294967295
    [Peer]
    PublicKey = ${"B".repeat(43)}=
    AllowedIPs = 0.0.0.0/0, ::/0
    Endpoint = $host:51820
    PersistentKeepalive = 25
""".trimIndent()

private fun vpnField(name: String) = VpnManager::class.java.getDeclaredField(name).apply { isAccessible = true }

/** Waits until VpnManager's executor has run everything queued so far. */
internal fun drainVpnExecutor() {
    (vpnField("executor").get(null) as ExecutorService).submit {}.get(10, TimeUnit.SECONDS)
}

/**
 * VpnManager is a process-wide object that initialises once, but every Robolectric test has a new
 * application: forget the previous test's backend and tunnel so initialize wires the new one.
 */
internal fun resetVpnManager() {
    drainVpnExecutor()
    (vpnField("networkHandover").get(null) as NetworkHandover<*>?)?.stop()
    vpnField("activeTunnel").set(null, null)
    vpnField("connectionError").set(null, null)
    vpnField("handshakeConnected").setBoolean(null, false)
    vpnField("backend").set(null, null)
}

internal fun vpnBackend() = vpnField("backend").get(null) as GoBackend

/** The config the backend stand-in was last brought up with. */
internal fun runningVpnConfig(): Config? =
    GoBackend::class.java.getDeclaredField("currentConfig").apply { isAccessible = true }.get(vpnBackend()) as Config?

internal fun <T> awaitVpn(call: ((Result<T>) -> Unit) -> Unit): T {
    val result = CompletableFuture<Result<T>>()
    call { result.complete(it) }
    return result.get(10, TimeUnit.SECONDS).getOrThrow()
}
