/*
 * Chooses the network the tunnel should run over from the networks seen so far and their
 * priorities. A null priority removes a network; the highest priority wins, and on a tie the
 * current choice is kept so the tunnel is not moved between equal networks.
 */
package com.elremex.android

class UnderlyingNetworkSelection<T> {
    private val priorities = LinkedHashMap<T, Int>()

    var selected: T? = null
        private set

    fun update(network: T, priority: Int?): T? {
        if (priority == null) priorities.remove(network) else priorities[network] = priority
        val best = priorities.values.maxOrNull()
        val current = selected
        selected = when {
            best == null -> null
            current != null && priorities[current] == best -> current
            else -> priorities.entries.first { it.value == best }.key
        }
        return selected
    }
}
