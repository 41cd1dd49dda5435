/*
 * A three-valued state for a list that is loading, ready or failed.
 */
package com.elremex.android.data

enum class DeviceListPhase { Loading, Ready, Failed }
