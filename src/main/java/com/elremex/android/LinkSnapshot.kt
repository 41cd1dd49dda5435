/*
 * Snapshots a network link; a rebind is needed on an interface change, on the loss of every
 * earlier address in a family, or on a lost default route.
 */
package com.elremex.android

data class LinkSnapshot(
    val interfaceName: String?,
    val ipv4: Set<String>,
    val ipv6: Set<String>,
    val defaultRoutes: Set<String>
) {
    fun requiresRebind(previous: LinkSnapshot): Boolean =
        interfaceName != previous.interfaceName ||
            (previous.ipv4.isNotEmpty() && ipv4.intersect(previous.ipv4).isEmpty()) ||
            (previous.ipv6.isNotEmpty() && ipv6.intersect(previous.ipv6).isEmpty()) ||
            !defaultRoutes.containsAll(previous.defaultRoutes)
}
