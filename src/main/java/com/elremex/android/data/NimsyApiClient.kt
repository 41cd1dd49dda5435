/*
 * Wraps a JSON-over-HTTPS API for sign-in, account, subscription, traffic, server pool and device
 * management. Each public method builds a path and an optional JSON body, then calls the private
 * request, which sets headers and timeouts, records a diagnostics event, and turns any non-2xx
 * status other than 304 into an exception. The parse functions then map the response JSON into
 * model objects. Server pool and config fetches are conditional: the caller passes back the ETag
 * from its last Modified result and gets NotModified on 304. Device removal is started by
 * removeDevice and then polled through deviceRemoval, honouring pollAfterSeconds.
 */
package com.elremex.android.data

import com.elremex.android.VpnDiagnostics
import com.elremex.android.model.VpnProfile
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Клиент API Nimsy. Все запросы идут на HTTPS.
 */
class NimsyApiClient(
    baseUrl: String,
    private val connectionFactory: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    private val baseUrl = baseUrl.trimEnd('/').also {
        // Fails construction with IllegalArgumentException when the scheme is not https; a
        // malformed URL already throws from the URL constructor.
        require(URL(it).protocol == "https") { "API требует HTTPS" }
    }

    // Sends the device payload plus the ID token and records the session with authMode "google".
    fun google(idToken: String, identity: DeviceIdentity): AuthData {
        val body = request(
            method = "POST",
            path = "/client/auth/google",
            body = devicePayload(identity).put("id_token", idToken),
        ).body
        return parseAuth(body, "google")
    }

    // Only the email is trimmed; the password is sent exactly as typed.
    fun login(
        email: String,
        password: String,
        identity: DeviceIdentity,
    ): AuthData {
        val body = request(
            method = "POST",
            path = "/client/auth/login",
            body = devicePayload(identity)
                .put("email", email.trim())
                .put("password", password)
                .put("client_type", "android"),
        ).body
        return parseAuth(body, "email")
    }

    // Sends the same password as its own confirmation, so the server-side match check always
    // passes.
    fun register(
        email: String,
        password: String,
        identity: DeviceIdentity,
    ): AuthData {
        val body = request(
            method = "POST",
            path = "/client/auth/register",
            body = devicePayload(identity)
                .put("email", email.trim())
                .put("password", password)
                .put("password_confirmation", password)
                .put("client_type", "android"),
        ).body
        return parseAuth(body, "email")
    }

    // Throws JSONException if "client", "device", "access_token", "device.id" or "client.id" is
    // missing. The top-level "expires_at" is the session expiry, while client.expires_at becomes
    // the subscription expiry.
    internal fun parseAuth(body: String, authMode: String): AuthData {
        val root = JSONObject(body)
        val client = root.getJSONObject("client")
        val device = root.getJSONObject("device")
        return AuthData(
            session = AuthSession(
                accessToken = root.getString("access_token"),
                tokenExpiresAt = root.optNullableString("expires_at"),
                email = client.optNullableString("email").orEmpty(),
                clientStatus = client.optString("status"),
                subscriptionExpiresAt = client.optNullableString("expires_at"),
                authMode = authMode,
            ),
            device = ClientDevice(
                id = device.getLong("id"),
                slot = device.optInt("slot"),
                name = device.optString("name"),
                platform = device.optString("type"),
            ),
            clientId = client.get("id").toString(),
        )
    }

    // Unlike parseAuth, status is required here, and the device list is always empty; devices come
    // from devices() instead.
    fun account(token: String): AccountData {
        val client = JSONObject(request("GET", "/client/me", token).body).getJSONObject("client")
        return AccountData(
            email = client.optNullableString("email").orEmpty(),
            status = client.getString("status"),
            expiresAt = client.optNullableString("expires_at"),
            devices = emptyList(),
        )
    }

    // Missing optional fields fall back to org.json defaults: slot 0, empty name and type, and
    // offline.
    fun devices(token: String): List<ClientDevice> {
        val array = JSONObject(request("GET", "/client/devices", token).body).getJSONArray("devices")
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    ClientDevice(
                        id = item.getLong("id"),
                        slot = item.optInt("slot"),
                        name = item.optString("name"),
                        platform = item.optString("type"),
                        isOnline = item.optBoolean("is_online", false),
                        lastSeenAt = item.optNullableString("last_seen_at"),
                    ),
                )
            }
        }
    }

    fun subscription(token: String): SubscriptionData {
        val subscription = JSONObject(request("GET", "/client/subscription", token).body)
            .getJSONObject("subscription")
        // A missing plan leaves planName and deviceLimit null rather than failing.
        val plan = subscription.optJSONObject("plan")
        return SubscriptionData(
            status = subscription.getString("status"),
            usable = subscription.optBoolean("usable", false),
            startsAt = subscription.optNullableString("starts_at"),
            expiresAt = subscription.optNullableString("expires_at"),
            daysRemaining = subscription.optNullableInt("days_remaining"),
            planName = plan?.optNullableString("name"),
            deviceLimit = plan?.optNullableInt("device_limit"),
            unlimited = subscription.optBoolean("unlimited", false),
            trafficUsedBytes =
                subscription.optLongValue("traffic_used_bytes") ?: 0L,
            trafficUpdatedAt =
                subscription.optNullableString("traffic_updated_at"),
            trafficLimitBytes =
                subscription.optLongValue("traffic_limit_bytes"),
            trafficRemainingBytes =
                subscription.optLongValue("traffic_remaining_bytes"),
        )
    }

    fun traffic(
        token: String,
        period: String = "subscription",
    ): TrafficData =
        parseTraffic(
            request(
                "GET",
                "/client/traffic?period=$period",
                token,
            ).body,
        )

    // When per-device rx_bytes and tx_bytes are both present their sum wins over total_bytes. For
    // example, rx 100, tx 50 and total 999 give 150. Negative or absent totals are skipped, and a
    // repeated device_id keeps the last entry.
    internal fun parseTraffic(body: String): TrafficData {
        val traffic = JSONObject(body).getJSONObject("traffic")
        val devicesArray = traffic.optJSONArray("devices")
        val perDevice =
            buildMap {
                if (devicesArray != null) {
                    for (index in 0 until devicesArray.length()) {
                        val item = devicesArray.getJSONObject(index)
                        val total =
                            when {
                                !item.isNull("rx_bytes") &&
                                    !item.isNull("tx_bytes") ->
                                    Math.addExact(
                                        item.getLong("rx_bytes"),
                                        item.getLong("tx_bytes"),
                                    )
                                !item.isNull("total_bytes") ->
                                    item.getLong("total_bytes")
                                else -> null
                            }
                        if (total != null && total >= 0L) {
                            put(item.getLong("device_id"), total)
                        }
                    }
                }
            }

        // Top-level byte counts default to 0 when absent.
        return TrafficData(
            rxBytes = traffic.optLong("rx_bytes"),
            txBytes = traffic.optLong("tx_bytes"),
            totalBytes = traffic.optLong("total_bytes"),
            deviceBytes = perDevice,
            measuredAt =
                listOf(
                    "last_traffic_at",
                    "traffic_updated_at",
                    "measured_at",
                    "captured_at",
                    "updated_at",
                    "to",
                ).firstNotNullOfOrNull(traffic::optNullableString),
            historyComplete =
                if (traffic.has("history_complete") &&
                    !traffic.isNull("history_complete")
                ) {
                    traffic.getBoolean("history_complete")
                } else {
                    null
                },
            period = traffic.optNullableString("period"),
        )
    }

    // Passing the ETag from an earlier Modified result lets the server answer 304 with no body.
    fun serverPool(
        token: String,
        deviceId: Long,
        etag: String?,
    ): PoolResponse {
        val response = request(
            method = "GET",
            path = "/client/devices/$deviceId/server-pool",
            token = token,
            etag = etag,
        )
        return if (response.statusCode == 304) PoolResponse.NotModified else parseServerPool(response.body, response.etag)
    }

    // Flattens the servers of every country into one list, keeping country then server order. Pool
    // entries carry no WireGuard config, so config is null. The poll interval defaults to 300
    // seconds.
    internal fun parseServerPool(body: String, etag: String?): PoolResponse.Modified {
        val root = JSONObject(body)
        val subscription = root.getJSONObject("subscription")
        val servers = buildList {
            val countries = root.getJSONArray("countries")
            for (countryIndex in 0 until countries.length()) {
                val array = countries.getJSONObject(countryIndex).getJSONArray("servers")
                for (serverIndex in 0 until array.length()) add(array.getJSONObject(serverIndex).toProfile(config = null))
            }
        }
        return PoolResponse.Modified(
            etag = etag,
            pollAfterSeconds = root.optLong("poll_after_seconds", 300),
            configRevision = root.optNullableString("config_revision"),
            subscriptionUsable = subscription.optBoolean("usable", false),
            subscriptionExpiresAt = subscription.optNullableString("expires_at"),
            profiles = servers,
        )
    }

    fun serverConfigs(token: String, deviceId: Long, etag: String?): ConfigsResponse {
        val response = request(
            method = "GET",
            path = "/client/devices/$deviceId/server-pool/configs",
            token = token,
            etag = etag,
        )
        return if (response.statusCode == 304) ConfigsResponse.NotModified else parseServerConfigs(response.body, response.etag)
    }

    // Each entry wraps a server object. The entry's own status and peer_id override the server's
    // values, and "complete" defaults to false.
    internal fun parseServerConfigs(body: String, etag: String?): ConfigsResponse.Modified {
        val root = JSONObject(body)
        val configs = root.getJSONArray("configs")
        val servers = buildList {
            for (index in 0 until configs.length()) {
                val config = configs.getJSONObject(index)
                val server = config.getJSONObject("server")
                add(
                    server.toProfile(
                        config = config.optNullableString("config"),
                        statusOverride = config.optNullableString("status"),
                        peerIdOverride = config.getLong("peer_id"),
                    ),
                )
            }
        }
        return ConfigsResponse.Modified(
            etag = etag,
            revision = root.optNullableString("revision"),
            complete = root.optBoolean("complete", false),
            profiles = servers,
        )
    }

    fun logout(token: String) {
        // The empty JSONObject makes request send the body "{}" as a POST with output enabled.
        request(method = "POST", path = "/client/auth/logout", token = token, body = JSONObject())
    }

    // Text fields are cut to fixed lengths (100, 150 or 50 characters), while android_id is sent
    // whole.
    private fun devicePayload(identity: DeviceIdentity): JSONObject = JSONObject()
        .put("android_id", identity.androidId)
        .put("manufacturer", identity.manufacturer.take(100))
        .put("brand", identity.brand.take(100))
        .put("platform", "android")
        .put("model", identity.model.take(150))
        .put("os", "Android")
        .put("os_version", identity.osVersion.take(50))
        .put("app_version", identity.appVersion.take(50))

    // The scope=account query selects a different list from devices(), and AccountDeviceContract
    // parses it. HTTP errors surface as DeviceRequestException.
    fun accountDevices(token: String): List<AccountDevice> = deviceRequest {
        AccountDeviceContract.list(
            request("GET", "/client/devices?scope=account", token).body,
        ).devices
    }

    fun removeDevice(
        token: String,
        binding: DeviceBinding,
    ): RemovalOperation = deviceRequest {
        // Rejects zero or negative ids with IllegalArgumentException before any network call;
        // deviceRequest does not convert that exception.
        require(binding.deviceId > 0L)
        // UUID.fromString rejects a non-UUID revision, and toString gives the canonical lowercase
        // form, which goes into a quoted If-Match header so a stale binding can fail with 412.
        val revision = UUID.fromString(binding.revision).toString()
        val response = request(
            method = "DELETE",
            path = "/client/devices/${binding.deviceId}",
            token = token,
            headers = mapOf(
                "If-Match" to "\"$revision\"",
            ),
        )
        // 200 means the removal finished and 202 means it was accepted for later. The check after
        // parsing requires the reported status to agree: Completed with 200, and anything else
        // with 202.
        require(response.statusCode == 200 || response.statusCode == 202)
        val operation = AccountDeviceContract.operation(response.body)
        // The echoed binding must equal the one sent, or the call throws IllegalArgumentException.
        require(operation.binding == binding)
        require((response.statusCode == 200) == (operation.status == RemovalStatus.Completed))
        // Takes the larger of the body's interval and Retry-After; for example, 5 seconds in the
        // body and Retry-After 30 gives 30.
        operation.copy(
            pollAfterSeconds = maxOf(
                operation.pollAfterSeconds,
                response.retryAfterSeconds ?: 0L,
            ),
        )
    }

    fun deviceRemoval(
        token: String,
        operationId: String,
    ): RemovalOperation = deviceRequest {
        // Canonicalising the id both validates it and lets the equality check below compare it
        // with the server's echoed id.
        val id = UUID.fromString(operationId).toString()
        val response = request("GET", "/client/device-removals/$id", token)
        require(response.statusCode == 200)
        val operation = AccountDeviceContract.operation(response.body)
        require(operation.id == id)
        operation.copy(
            pollAfterSeconds = maxOf(
                operation.pollAfterSeconds,
                response.retryAfterSeconds ?: 0L,
            ),
        )
    }

    // Only ApiException is translated. Its status picks a DeviceFailure, and 429 and 503 count as
    // retryable. The clamped Retry-After value travels with the new exception.
    private fun <T> deviceRequest(action: () -> T): T =
        try {
            action()
        } catch (error: ApiException) {
            throw DeviceRequestException(
                reason = when (error.statusCode) {
                    401 -> DeviceFailure.Unauthorized
                    403 -> DeviceFailure.Forbidden
                    404 -> DeviceFailure.NotFound
                    412 -> DeviceFailure.BindingChanged
                    422 -> DeviceFailure.InvalidRequest
                    429, 503 -> DeviceFailure.Retryable
                    else -> DeviceFailure.Unknown
                },
                retryAfterSeconds = error.retryAfterSeconds,
            )
        }

    // Every call opens a fresh connection, blocks until the response is read, and always
    // disconnects in finally. The instance holds no mutable state between calls.
    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        etag: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        val endpointStartedAt = System.nanoTime()
        val connection = connectionFactory(URL("$baseUrl$path"))
        connection.requestMethod = method
        // Timeouts of 15 s to connect and 25 s to read.
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        // Redirects are not followed, so any 3xx status except 304 ends in ApiException.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        etag?.let { connection.setRequestProperty("If-None-Match", it) }
        // Extra headers are applied last, so they can replace any header set above.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // Output is enabled only when a body exists, which keeps GET requests body-free.
        connection.doOutput = body != null
        try {
            // Kotlin's toByteArray defaults to UTF-8, matching the declared charset.
            body?.let { connection.outputStream.use { output -> output.write(it.toString().toByteArray()) } }
            // Reading responseCode performs the request and waits for the status line.
            val statusCode = connection.responseCode
            VpnDiagnostics.event(
                "api.response",
                mapOf(
                    "http_status" to statusCode,
                    "duration_ms" to (System.nanoTime() - endpointStartedAt) / 1_000_000L,
                    "stage" to if (path.contains("config")) "config" else if (path.contains("server")) "servers" else "account",
                ),
            )
            // A 304 carries no body. An absent error stream becomes an empty string.
            val responseBody = if (statusCode == 304) {
                ""
            } else {
                (if (statusCode in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
            }
            // 401 is checked first and gets its own exception type, so callers can tell an expired
            // session from other errors.
            if (statusCode == 401) throw UnauthorizedException(errorMessage(responseBody, "Сессия истекла. Войдите снова."))
            if (statusCode !in 200..299 && statusCode != 304) {
                throw ApiException(statusCode, errorMessage(responseBody, when (statusCode) {
                    403 -> "Доступ к этому действию запрещён"
                    429 -> "Слишком много запросов. Повторите позже."
                    503 -> "Сервис временно недоступен. Повторите позже."
                    else -> "Сервер вернул ошибку $statusCode"
                }), connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(1L, 3600L))
            }
            // On success Retry-After is only raised to at least 1 and has no upper limit.
            return HttpResponse(statusCode, responseBody, connection.getHeaderField("ETag"), connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceAtLeast(1L))
        } catch (error: Exception) {
            // Every failure, including timeouts and the API exceptions thrown above, is recorded
            // and then rethrown unchanged.
            VpnDiagnostics.event("api.failed", throwable = error)
            throw error
        } finally {
            connection.disconnect()
        }
    }

    // Prefers a non-blank "message". Otherwise it uses the first entry under the first key of
    // "errors", so {"errors":{"email":["taken"]}} yields "taken". Any parse failure returns the
    // fallback.
    private fun errorMessage(body: String, fallback: String): String = runCatching {
        val json = JSONObject(body)
        json.optString("message").takeIf { it.isNotBlank() }
            ?: json.optJSONObject("errors")?.keys()?.asSequence()?.firstOrNull()?.let { json.getJSONObject("errors").optJSONArray(it)?.optString(0) }
            ?: fallback
    }.getOrDefault(fallback)

    private fun JSONObject.toProfile(
        config: String?,
        statusOverride: String? = null,
        peerIdOverride: Long? = null,
    ): VpnProfile {
        val id = getString("id")
        val peerId = peerIdOverride ?: getLong("peer_id")
        // With no override the server's config_status is used. Otherwise "ready" becomes "active"
        // and any other value passes through.
        val configStatus = when (statusOverride) {
            null -> optString("config_status")
            "ready" -> "active"
            else -> statusOverride
        }
        return VpnProfile(
            id = id,
            tunnelName = "srv$peerId",
            country = optString("country"),
            city = optString("city"),
            flag = optString("flag"),
            countryCode = optString("country_code"),
            peerId = peerId,
            availability = optString("availability"),
            configStatus = configStatus,
            configUpdatedAt = optNullableString("config_revision")
                ?: optNullableString("config_updated_at"),
            config = config,
            channelLevel = optJSONObject("channel")
                ?.optNullableInt("level")
                ?.takeIf { it in 0..3 },
        )
    }

    // etag and retryAfterSeconds come from response headers, and the body is empty on 304.
    private data class HttpResponse(
        val statusCode: Int,
        val body: String,
        val etag: String?,
        val retryAfterSeconds: Long? = null,
    )

}

/**
 * Returns null for a missing key, JSON null or a blank value. Non-string values come back as their
 * text form.
 */
internal fun JSONObject.optNullableString(name: String): String? =
    if (isNull(name) || !has(name)) null else optString(name).takeIf(String::isNotBlank)

internal fun JSONObject.optNullableInt(name: String): Int? =
    when {
        !has(name) || isNull(name) -> null
        else -> {
            // Only Int, Long or String values are passed to getInt, so a fraction like 2.5 or a
            // boolean yields null, as does text that getInt cannot parse.
            val value = runCatching { get(name) }.getOrNull()
                ?.takeIf { it is Int || it is Long || it is String }
            if (value == null) null else runCatching { getInt(name) }.getOrNull()
        }
    }

/**
 * Returns null for a missing key or JSON null, and for any value that getLong cannot convert, such
 * as non-numeric text.
 */
internal fun JSONObject.optLongValue(name: String): Long? =
    when {
        !has(name) || isNull(name) -> null
        else -> runCatching { getLong(name) }.getOrNull()
    }
