/*
 * Stand-in for the Nimsy account API (https://vpn-api.example/api/mobile) and the diagnostics
 * telemetry service (https://telemetry.example/api/mobile/client/diagnostics/v1), which cannot be
 * had here. A JDK-only HTTPS server on port 443 of the address the hosts file gives
 * vpn-api.example (stubs/make-host.sh), with the certificate in server.p12 (password nimsy-stub),
 * found through -Dnimsy.stub.keystore or beside the trust store. It keeps its state in memory
 * (StubState, seeded from seed.json) and answers in the shapes NimsyApiClient,
 * AccountDeviceContract and VpnDiagnosticUploader parse. Every account is unpaid: the
 * subscription is not usable and configs answer 403.
 * Run on its own: java -Djdk.net.hosts.file=<hosts> -cp <classes>:<kotlin-stdlib> com.elremex.stub.StubApiServer
 */
@file:Suppress("UNCHECKED_CAST")

package com.elremex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubApiServer {
    private const val PASSWORD = "nimsy-stub"
    private const val POOL_POLL_SECONDS = 300L
    private var server: HttpsServer? = null
    private var state: StubState? = null

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Stub Nimsy API: https://vpn-api.example and https://telemetry.example on ${server?.address}")
    }

    /**
     * Starts the one server of this JVM. Robolectric loads this class again in each sandbox, so a
     * copy outside the system class loader hands the call to the system class loader's copy.
     */
    fun start() {
        val system = ClassLoader.getSystemClassLoader()
        val shared = if (javaClass.classLoader === system) null else runCatching { system.loadClass(javaClass.name) }.getOrNull()
        if (shared != null) {
            val instance = shared.getField("INSTANCE").get(null)
            shared.getMethod("start").invoke(instance)
            return
        }
        synchronized(this) {
            if (server != null) return
            val seed = File(System.getProperty("nimsy.stub.seed") ?: "stubs/com/elremex/stub/seed.json")
            state = StubState.load(seed)
            server = open()
        }
    }

    /** The account with this e-mail, in the copy that runs the server (tests: TestHost.setPaid). */
    fun account(email: String): StubAccount? = state?.let { synchronized(it) { it.account(email) } }

    private fun open(): HttpsServer {
        val keystore = File(System.getProperty("nimsy.stub.keystore")
            ?: System.getProperty("javax.net.ssl.trustStore")?.let { File(it).resolveSibling("server.p12").path }
            ?: "target/stub-host/server.p12")
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val address = InetAddress.getByName("vpn-api.example")
        return HttpsServer.create(InetSocketAddress(address, 443), 32).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "stub-api").apply { isDaemon = true } }
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
    }

    private class Failure(val status: Int, val body: Map<String, Any?>) : Exception()

    private fun fail(status: Int, message: String): Nothing = throw Failure(status, mapOf("message" to message))

    private fun invalid(field: String, message: String): Nothing = throw Failure(422, mapOf("errors" to mapOf(field to listOf(message))))

    private class Reply(val status: Int, val body: Any?, val headers: Map<String, String> = emptyMap())

    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path.removePrefix("/api/mobile")
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val bytes: ByteArray = exchange.requestBody.readBytes()
        val body: Map<String, Any?> by lazy {
            if (bytes.isEmpty()) emptyMap() else runCatching { StubJson.parse(String(bytes, Charsets.UTF_8)) as Map<String, Any?> }
                .getOrElse { fail(400, "Некорректный JSON") }
        }

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun text(field: String): String = (body[field] as? String)?.trim().orEmpty()
    }

    private fun handle(exchange: HttpExchange) {
        val state = checkNotNull(state)
        val reply = try {
            val call = Call(exchange)
            synchronized(state) { state.route(call) }
        } catch (failure: Failure) {
            Reply(failure.status, failure.body)
        } catch (error: Exception) {
            Reply(500, mapOf("message" to "Внутренняя ошибка сервера заглушки: $error"))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = StubJson.write(reply.body).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private val poolPath = Regex("/client/devices/(\\d+)/server-pool(/configs)?")
    private val devicePath = Regex("/client/devices/(\\d+)")
    private val removalPath = Regex("/client/device-removals/([0-9a-fA-F-]{36})")

    private fun StubState.route(call: Call): Reply {
        val path = call.path
        return when {
            call.method == "POST" && path == "/client/auth/login" -> login(call)
            call.method == "POST" && path == "/client/auth/register" -> register(call)
            call.method == "POST" && path == "/client/auth/google" -> google(call)
            call.method == "POST" && path == "/client/auth/logout" -> session(call).let { it.open = false; Reply(200, mapOf("message" to "Сеанс завершён")) }
            call.method == "GET" && path == "/client/me" -> Reply(200, mapOf("client" to client(session(call).account)))
            call.method == "GET" && path == "/client/devices" -> devices(session(call), call.query["scope"] == "account")
            call.method == "GET" && path == "/client/subscription" -> Reply(200, mapOf("subscription" to subscription(session(call).account)))
            call.method == "GET" && path == "/client/traffic" -> traffic(session(call), call.query["period"] ?: "subscription")
            call.method == "GET" && poolPath.matches(path) -> poolPath.matchEntire(path)!!.groupValues.let { (_, id, configs) ->
                val session = session(call)
                val device = session.account.devices.firstOrNull { it.id == id.toLong() } ?: fail(404, "Устройство не найдено")
                if (configs.isEmpty()) pool(call, session.account, device) else configs(call, session.account, device)
            }
            call.method == "DELETE" && devicePath.matches(path) -> removeDevice(call, session(call), devicePath.matchEntire(path)!!.groupValues[1].toLong())
            call.method == "GET" && removalPath.matches(path) -> removal(session(call), removalPath.matchEntire(path)!!.groupValues[1].lowercase())
            call.method == "GET" && path == "/client/diagnostics/v1/probe" -> probe(session(call))
            call.method == "POST" && path == "/client/diagnostics/v1/batches" -> batch(call, session(call))
            else -> fail(404, "Не найдено")
        }
    }

    // 401 for a missing, unknown, closed or expired token; each accepted call marks the device as seen.
    private fun StubState.session(call: Call): StubSession {
        val token = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = token?.let(sessions::get)?.takeIf { it.open && it.expiresAt.isAfter(Instant.now()) }
            ?: fail(401, "Сессия истекла. Войдите снова.")
        session.account.devices.firstOrNull { it.id == session.deviceId }?.lastSeen = Instant.now()
        return session
    }

    private fun StubState.login(call: Call): Reply {
        if (call.text("email").isEmpty()) invalid("email", "Укажите e-mail")
        if ((call.body["password"] as? String).isNullOrEmpty()) invalid("password", "Укажите пароль")
        val account = account(call.text("email"))?.takeIf { it.password != null && it.password == call.body["password"] }
            ?: fail(422, "Неверный e-mail или пароль")
        return signIn(call, account)
    }

    private fun StubState.register(call: Call): Reply {
        val email = call.text("email")
        val password = call.body["password"] as? String ?: ""
        if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) invalid("email", "Укажите корректный e-mail")
        if (account(email) != null) invalid("email", "Этот e-mail уже зарегистрирован")
        if (password.length < 8) invalid("password", "Пароль должен быть не короче 8 символов")
        if (call.body["password_confirmation"] != password) invalid("password", "Пароли не совпадают")
        identity(call)
        return signIn(call, createAccount(email, password))
    }

    // The stand-in's ID token is an unsigned JWT; its payload names the Google account's e-mail.
    private fun StubState.google(call: Call): Reply {
        val claims = runCatching {
            val payload = call.text("id_token").split('.')[1]
            StubJson.parse(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)) as Map<String, Any?>
        }.getOrNull()
        val email = (claims?.get("email") as? String)?.trim().orEmpty()
        // Only the payload's iss, email_verified and email are read here; the token's signature,
        // audience and expiry are never checked, whereas Google's ID-token verification requires a
        // valid Google signature, the app's client id as audience and an unexpired token.
        if (claims?.get("iss") !in setOf("https://accounts.google.com", "accounts.google.com") ||
            claims?.get("email_verified") != true || email.isEmpty()
        ) fail(422, "Не удалось подтвердить вход через Google")
        identity(call)
        return signIn(call, account(email) ?: createAccount(email, null))
    }

    private fun identity(call: Call): String =
        call.text("android_id").lowercase().takeIf { it.matches(Regex("[0-9a-f]{16}")) } ?: invalid("android_id", "Некорректный идентификатор устройства")

    // Binds the installation to the account's device with its android_id (a new device when none
    // has it); each binding gets a new binding id, so a removal against an older one answers 412.
    private fun StubState.signIn(call: Call, account: StubAccount): Reply {
        val androidId = identity(call)
        val device = account.devices.firstOrNull { it.androidId == androidId }
            ?: addDevice(account, androidId, call.text("model").ifEmpty { "Android" }, call.text("platform").ifEmpty { "android" })
        device.binding = UUID.randomUUID().toString()
        device.lastSeen = Instant.now()
        val session = openSession(account, device)
        return Reply(200, mapOf(
            "access_token" to session.token,
            "token_type" to "Bearer",
            "expires_at" to session.expiresAt.toString(),
            "client" to client(account),
            "device" to mapOf("id" to device.id, "slot" to device.slot, "name" to device.name, "type" to device.platform),
        ))
    }

    private fun StubState.client(account: StubAccount) = mapOf(
        "id" to account.id, "email" to account.email,
        "status" to if (account.paid) "active" else "inactive", "expires_at" to paidUntil(account)?.toString(),
    )

    private fun StubState.paidUntil(account: StubAccount): Instant? =
        if (account.paid) account.createdAt.plus(Duration.ofDays(plan["days"] as Long)) else null

    private fun StubState.subscription(account: StubAccount): Map<String, Any?> {
        val used = account.devices.sumOf { it.rxBytes + it.txBytes }
        val until = paidUntil(account)
        val limit = if (account.paid) plan["traffic_limit_bytes"] as Long else null
        return mapOf(
            "status" to if (account.paid) "active" else "inactive",
            "usable" to account.paid,
            "starts_at" to if (account.paid) account.createdAt.toString() else null,
            "expires_at" to until?.toString(),
            "days_remaining" to until?.let { Duration.between(Instant.now(), it).toDays().coerceAtLeast(0) },
            "plan" to if (account.paid) mapOf("name" to plan["name"], "device_limit" to plan["device_limit"]) else null,
            "unlimited" to false,
            "traffic_used_bytes" to used,
            "traffic_updated_at" to Instant.now().toString(),
            "traffic_limit_bytes" to limit,
            "traffic_remaining_bytes" to limit?.let { (it - used).coerceAtLeast(0) },
        )
    }

    private fun isOnline(device: StubDevice) = device.lastSeen?.isAfter(Instant.now().minusSeconds(120)) == true

    private fun devices(session: StubSession, accountScope: Boolean): Reply {
        val devices = session.account.devices
        if (!accountScope) {
            return Reply(200, mapOf("devices" to devices.map {
                mapOf("id" to it.id, "slot" to it.slot, "name" to it.name, "type" to it.platform,
                    "is_online" to isOnline(it), "last_seen_at" to it.lastSeen?.toString())
            }))
        }
        return Reply(200, mapOf(
            "devices" to devices.map {
                mapOf("binding_id" to it.binding, "id" to it.id, "name" to it.name, "platform" to it.platform,
                    "is_current" to (it.id == session.deviceId), "is_online" to isOnline(it), "last_seen_at" to it.lastSeen?.toString())
            },
            "bound_device_count" to devices.size,
        ))
    }

    private fun traffic(session: StubSession, period: String): Reply {
        val devices = session.account.devices
        return Reply(200, mapOf("traffic" to mapOf(
            "period" to period,
            "rx_bytes" to devices.sumOf { it.rxBytes },
            "tx_bytes" to devices.sumOf { it.txBytes },
            "total_bytes" to devices.sumOf { it.rxBytes + it.txBytes },
            "devices" to devices.map { mapOf("device_id" to it.id, "rx_bytes" to it.rxBytes, "tx_bytes" to it.txBytes) },
            "history_complete" to true,
            "updated_at" to Instant.now().toString(),
        )))
    }

    // Where the servers' endpoints are: this machine, as the hosts file gives it.
    private val endpointHost: String get() = checkNotNull(server).address.address.hostAddress

    private fun StubState.serverJson(server: StubServer, revision: String) = mapOf(
        "id" to server.id, "peer_id" to server.peerId, "country" to server.country, "country_code" to server.countryCode,
        "city" to server.city, "flag" to server.flag, "availability" to server.availability,
        "config_status" to if (server.availability == "active") "ready" else "none",
        "config_revision" to revision, "channel" to mapOf("level" to server.level),
    )

    private fun StubState.pool(call: Call, account: StubAccount, device: StubDevice): Reply {
        val revision = configRevision(device, endpointHost)
        return conditional(call, mapOf(
            "subscription" to mapOf("status" to if (account.paid) "active" else "inactive", "usable" to account.paid,
                "expires_at" to paidUntil(account)?.toString()),
            "countries" to countries.map { (country, servers) ->
                mapOf("code" to country["code"], "name" to country["name"], "flag" to country["flag"],
                    "servers" to servers.map { serverJson(it, revision) })
            },
            "poll_after_seconds" to POOL_POLL_SECONDS,
            "config_revision" to revision,
        ))
    }

    // The purchase check: an unpaid account gets no configs.
    private fun StubState.configs(call: Call, account: StubAccount, device: StubDevice): Reply {
        if (!account.paid) fail(403, "Подписка неактивна")
        val revision = configRevision(device, endpointHost)
        return conditional(call, mapOf(
            "revision" to revision,
            "complete" to true,
            "configs" to servers.map { server ->
                val ready = server.availability == "active"
                mapOf("peer_id" to server.peerId, "status" to if (ready) "ready" else "provisioning",
                    "config" to if (ready) config(device, server, endpointHost) else null, "server" to serverJson(server, revision))
            },
        ))
    }

    private fun conditional(call: Call, body: Map<String, Any?>): Reply {
        val etag = "\"" + StubState.digest(StubJson.write(body)).take(24) + "\""
        // If-None-Match is compared as one exact string, so a header listing several entity tags,
        // a weak W/ tag, or "*" never yields 304 here, while HTTP answers 304 when any listed tag
        // matches by weak comparison, or for "*" on an existing resource.
        return if (call.header("If-None-Match") == etag) Reply(304, null, mapOf("ETag" to etag))
        else Reply(200, body, mapOf("ETag" to etag))
    }

    // Removing another device is accepted (202) and completes on the first poll; removing the
    // token's own device completes at once, closes the token and asks for a new sign-in.
    private fun StubState.removeDevice(call: Call, session: StubSession, id: Long): Reply {
        val account = session.account
        val device = account.devices.firstOrNull { it.id == id } ?: fail(404, "Устройство не найдено")
        // If-Match is read as one tag with its outer quotes stripped and compared ignoring case;
        // HTTP allows a list of tags or "*" and compares tags case-sensitively, so a listed or "*"
        // header, e.g. `"a", "b"` becoming `a", "b`, always gets 412 here.
        val expected = call.header("If-Match")?.trim()?.removeSurrounding("\"") ?: fail(428, "Нужен заголовок If-Match")
        if (!expected.equals(device.binding, ignoreCase = true)) fail(412, "Устройство уже изменилось, обновите список")
        val own = device.id == session.deviceId
        val removal = StubRemoval(UUID.randomUUID().toString(), account, device.id, device.binding, reauth = own)
        removals[removal.id] = removal
        if (own) {
            complete(removal)
            session.open = false
        }
        return Reply(if (own) 200 else 202, removalJson(removal))
    }

    private fun StubState.removal(session: StubSession, id: String): Reply {
        val removal = removals[id]?.takeIf { it.account === session.account } ?: fail(404, "Операция не найдена")
        complete(removal)
        return Reply(200, removalJson(removal))
    }

    private fun complete(removal: StubRemoval) {
        removal.account.devices.removeIf { it.id == removal.deviceId }
        removal.completed = true
    }

    private fun removalJson(removal: StubRemoval) = mapOf(
        "operation_id" to removal.id, "device_id" to removal.deviceId, "binding_id" to removal.binding,
        "status" to if (removal.completed) "completed" else "pending",
        "reauth_required" to removal.reauth, "poll_after_seconds" to 1,
    )

    // Telemetry: a probe hands out a receipt valid for five minutes to this token; a batch needs
    // one, is stored once under its Idempotency-Key and is acknowledged with its id and count.
    private fun StubState.probe(session: StubSession): Reply {
        val receipt = StubState.randomToken()
        receipts[receipt] = session.token to Instant.now().plusSeconds(300)
        return Reply(200, mapOf(
            "schema_version" to 1, "route_verified" to true, "receipt" to receipt,
            "expires_in_seconds" to 300, "max_events" to 128, "max_batch_bytes" to 262_144,
        ))
    }

    private fun StubState.batch(call: Call, session: StubSession): Reply {
        val receipt = receipts[call.header("X-VPN-Receipt").orEmpty()]
        if (receipt == null || receipt.first != session.token || receipt.second.isBefore(Instant.now())) {
            fail(403, "Квитанция маршрута недействительна")
        }
        if (call.bytes.size > 262_144) fail(413, "Пакет слишком большой")
        val key = call.header("Idempotency-Key").orEmpty()
        val events = call.body["events"] as? List<*>
        if (key.isEmpty() || call.body["batch_id"] != key || call.body["schema_version"] != 1L || events == null) {
            fail(422, "Некорректный пакет диагностики")
        }
        if (events.size > 128) fail(413, "Слишком много событий")
        batches.getOrPut(key) { call.body + ("account_id" to session.account.id) }
        return Reply(200, mapOf("batch_id" to key, "accepted" to events.size))
    }
}
