package com.elremex.android.data

/** Объединённый снимок устройств и статистики. */
data class AccountSnapshot(
    val devices: List<AccountDevice>,
    val traffic: TrafficData? = null,
)
