/*
 * Bundles device identifiers, hardware names, OS and app versions into one value.
 */
package com.elremex.android.data

data class DeviceIdentity(
    val androidId: String,
    val manufacturer: String,
    val brand: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
)
