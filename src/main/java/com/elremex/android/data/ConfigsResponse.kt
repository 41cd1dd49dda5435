/*
 * The result of fetching configs is either NotModified, with no data, or Modified, with the
 * profiles, a completeness flag and a nullable etag and revision.
 */
package com.elremex.android.data

import com.elremex.android.model.VpnProfile

sealed interface ConfigsResponse {
    data object NotModified : ConfigsResponse

    data class Modified(
        val etag: String?,
        val revision: String?,
        val complete: Boolean,
        val profiles: List<VpnProfile>,
    ) : ConfigsResponse
}
