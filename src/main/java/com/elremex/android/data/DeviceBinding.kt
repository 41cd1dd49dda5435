package com.elremex.android.data

/** Локальная привязка устройства. */
data class DeviceBinding(
    val deviceId: Long,
    val revision: String,
)
