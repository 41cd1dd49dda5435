/*
 * The result of fetching the server pool is either NotModified, with no data, or Modified, with
 * the profiles (no configs), the subscription's usability and expiry, the etag, the config
 * revision and the poll interval the server asks for.
 */
package com.elremex.android.data

import com.elremex.android.model.VpnProfile

sealed interface PoolResponse {
    data object NotModified : PoolResponse

    data class Modified(
        val etag: String?,
        val pollAfterSeconds: Long,
        val configRevision: String?,
        val subscriptionUsable: Boolean,
        val subscriptionExpiresAt: String?,
        val profiles: List<VpnProfile>,
    ) : PoolResponse
}
