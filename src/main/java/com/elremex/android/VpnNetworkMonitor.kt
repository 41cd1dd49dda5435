/*
 * Tracks the device's non-VPN internet networks and reports which one should carry traffic, and
 * when the chosen network's addressing changes enough to need a rebind. Each network is scored
 * from its capabilities, and an UnderlyingNetworkSelection turns those scores into a selected
 * network. start() registers a platform callback whose events run on the executor, are logged,
 * update the selection and reach onNetworkChanged. A generation counter and the current callback
 * reference let stop() or a restart drop events still queued from an earlier registration.
 */
package com.elremex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address
import java.util.concurrent.Executor

/**
 * onNetworkChanged receives the selected network (null when the selection yields none) and a flag
 * that is true only when the selected network's links need a rebind; calls run on the executor
 * except the one made directly inside start().
 */
class VpnNetworkMonitor(
    context: Context,
    private val executor: Executor,
    private val onNetworkChanged: (Network?, Boolean) -> Unit,
) {
    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)

    /**
     * The live callback, compared by identity in dispatch so that actions queued by a replaced
     * callback are skipped.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Raised by every stop() and by a failed start(); each registration remembers the value it
     * began with.
     */
    private var generation = 0L

    /**
     * Builds a new selection from every current network on each call, so it works whether or not
     * start() has run.
     */
    fun preferredNetwork(): Network? = snapshotSelection().selected

    private fun snapshotSelection(): UnderlyingNetworkSelection<Network> {
        val selection =
            UnderlyingNetworkSelection<Network>()
        // A network whose capabilities come back null, or that fails the priority filter, is still
        // passed to update, with a null priority.
        connectivity.allNetworks.forEach { network ->
            selection.update(
                network,
                connectivity.getNetworkCapabilities(network)
                    ?.let(::priority),
            )
        }
        return selection
    }

    private fun priority(
        capabilities: NetworkCapabilities,
    ): Int? {
        // Ineligible networks get null. These are networks without internet, VPNs, suspended
        // networks and networks behind a captive portal. The checks are repeated here because
        // allNetworks is not filtered the way the callback request is.
        if (!capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
            ) ||
            !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            ) ||
            !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            ) ||
            capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL,
            )
        ) return null
        // Validation adds 100, which is more than any transport bonus, so every validated network
        // outscores every unvalidated one. For example, validated cellular scores 100, unvalidated
        // Ethernet 30 and validated Wi-Fi 120.
        return (
            if (capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                )
            ) 100 else 0
        ) + when {
            // Branches are tried in order, so a network reporting both Ethernet and Wi-Fi scores
            // 30; any other non-cellular transport gets 10.
            capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_ETHERNET,
            ) -> 30
            capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI,
            ) -> 20
            !capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR,
            ) -> 10
            else -> 0
        }
    }

    fun start() {
        // Unregisters any earlier callback and raises generation, so that callback's queued events
        // are dropped.
        stop()
        val callbackGeneration = generation
        // selection, links and firstCallback belong to this registration only; they are used by
        // its dispatched actions, and selection is reassigned once below after registering.
        var selection =
            UnderlyingNetworkSelection<Network>()
        val links = mutableMapOf<Network, LinkSnapshot>()
        var firstCallback = true
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Drops events from a callback that has since been replaced or stopped.
            private fun dispatch(action: () -> Unit) {
                executor.execute {
                    // The generation test catches stop() and failed starts, and the identity test
                    // catches a later start(); if either fails, the action is discarded.
                    if (generation != callbackGeneration || callback !== this) {
                        return@execute
                    }
                    action()
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Priority is computed on the callback thread, and only the resulting number is
                // carried into the executor action.
                val candidatePriority = priority(capabilities)
                dispatch {
                    if (firstCallback) {
                        firstCallback = false
                        VpnDiagnostics.event(
                            "network.first_callback",
                            mapOf("network_handle" to network.networkHandle),
                        )
                    }
                    VpnDiagnostics.event(
                        "network.capabilities",
                        mapOf(
                            "network_handle" to network.networkHandle,
                            "transport" to when {
                                capabilities.hasTransport(
                                    NetworkCapabilities.TRANSPORT_WIFI,
                                ) -> "wifi"
                                capabilities.hasTransport(
                                    NetworkCapabilities
                                        .TRANSPORT_CELLULAR,
                                ) -> "cellular"
                                capabilities.hasTransport(
                                    NetworkCapabilities
                                        .TRANSPORT_ETHERNET,
                                ) -> "ethernet"
                                else -> "other"
                            },
                            "validated" to capabilities.hasCapability(
                                NetworkCapabilities
                                    .NET_CAPABILITY_VALIDATED,
                            ),
                            "internet" to capabilities.hasCapability(
                                NetworkCapabilities
                                    .NET_CAPABILITY_INTERNET,
                            ),
                            "suspended" to !capabilities.hasCapability(
                                NetworkCapabilities
                                    .NET_CAPABILITY_NOT_SUSPENDED,
                            ),
                            "captive_portal" to capabilities.hasCapability(
                                NetworkCapabilities
                                    .NET_CAPABILITY_CAPTIVE_PORTAL,
                            ),
                        ),
                    )
                    // next is the network the selection now yields; it is reported with rebind
                    // false after every capabilities change, even when it is unchanged.
                    val next = selection.update(
                        network,
                        candidatePriority,
                    )
                    VpnDiagnostics.event(
                        "network.selected",
                        mapOf("network_handle" to next?.networkHandle),
                    )
                    onNetworkChanged(next, false)
                }
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                properties: LinkProperties,
            ) {
                // Holds the interface name, the IPv4 addresses, the IPv6 addresses other than
                // link-local ones, and the default routes as destination:gateway strings, for
                // requiresRebind to compare.
                val snapshot = LinkSnapshot(
                    properties.interfaceName,
                    properties.linkAddresses
                        .filter { it.address is Inet4Address }
                        .mapNotNull { it.address.hostAddress }
                        .toSet(),
                    properties.linkAddresses
                        .filter {
                            it.address is Inet6Address &&
                                !it.address.isLinkLocalAddress
                        }
                        .mapNotNull { it.address.hostAddress }
                        .toSet(),
                    properties.routes
                        .filter { it.isDefaultRoute }
                        .map {
                            "${it.destination}:${it.gateway?.hostAddress}"
                        }
                        .toSet(),
                )
                dispatch {
                    VpnDiagnostics.event(
                        "network.links",
                        mapOf(
                            "network_handle" to network.networkHandle,
                            "interface_name" to properties.interfaceName,
                            "mtu" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) properties.mtu else null,
                            "address_count" to properties.linkAddresses.size,
                            "route_count" to properties.routes.size,
                            "ipv4" to properties.linkAddresses.any { it.address is Inet4Address },
                            "ipv6" to properties.linkAddresses.any { it.address is Inet6Address },
                        ),
                    )
                    // put returns the prior snapshot, so a network's first link event never
                    // triggers a rebind; later events trigger one only for the selected network,
                    // and only when requiresRebind is true.
                    val previous = links.put(network, snapshot)
                    if (
                        selection.selected == network &&
                        previous != null &&
                        snapshot.requiresRebind(previous)
                    ) {
                        onNetworkChanged(network, true)
                    }
                }
            }

            override fun onLost(network: Network) {
                dispatch {
                    VpnDiagnostics.event(
                        "network.lost",
                        mapOf("network_handle" to network.networkHandle),
                    )
                    links.remove(network)
                    // A lost network is given a null priority, the same as an ineligible one, and
                    // whatever the selection then yields is reported.
                    onNetworkChanged(selection.update(network, null), false)
                }
            }
        }
        // Set before registering so that events delivered at once already pass the identity check
        // in dispatch.
        callback = networkCallback
        try {
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    )
                    .addCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                    )
                    .build(),
                networkCallback,
            )
            // Replaces the selection the closures capture with one built from all current
            // networks, and reports it on the calling thread rather than through the executor.
            selection = snapshotSelection()
            onNetworkChanged(selection.selected, false)
        } catch (error: RuntimeException) {
            // Clearing the callback and raising generation discard any actions already queued by
            // the partly registered callback, and a registration that went through is undone,
            // before the error is rethrown.
            callback = null
            generation++
            runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
            throw error
        }
    }

    fun stop() {
        // Raising generation before unregistering drops queued actions at once; with nothing
        // registered, stop() only bumps the counter.
        generation++
        val current = callback
        callback = null
        current?.let(connectivity::unregisterNetworkCallback)
    }
}
