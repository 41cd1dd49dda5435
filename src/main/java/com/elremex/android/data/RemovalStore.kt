/*
 * Keeps at most one device removal per owner, so an interrupted removal can be resumed after a
 * restart. save(owner, null) forgets it; save may throw when the state cannot be written.
 */
package com.elremex.android.data

internal interface RemovalStore {
    fun load(owner: String): DeviceRemovalState?

    fun save(owner: String, state: DeviceRemovalState?)
}
