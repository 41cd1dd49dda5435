/*
 * Part of the stub Nimsy API server (stands in for the account API and the telemetry service): the
 * state it keeps in memory, seeded from seed.json beside this file — countries and servers, the
 * plan a paid account gets, and accounts with their devices. Every account, seeded or created, is
 * unpaid; nothing here sets `paid`. Device and server keys are real Curve25519 keys made at start.
 */
@file:Suppress("UNCHECKED_CAST")

package com.elremex.stub

import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

class StubAccount internal constructor(val id: Long, val email: String, internal val password: String?) {
    /** The purchase: false for every account the stub holds; only test code may set it. */
    @Volatile
    var paid: Boolean = false
    internal val createdAt: Instant = Instant.now()
    internal val devices = mutableListOf<StubDevice>()
}

internal class StubDevice(val id: Long, val slot: Int, val name: String, val platform: String, val androidId: String) {
    var binding: String = UUID.randomUUID().toString()
    val keys = StubState.keyPair()
    val presharedKey = StubState.randomKey()
    var rxBytes = 0L
    var txBytes = 0L
    var lastSeen: Instant? = null
}

internal class StubServer(
    val id: String, val peerId: Long, val country: String, val countryCode: String, val flag: String,
    val city: String, val level: Int, val port: Int, val availability: String,
) {
    val keys = StubState.keyPair()
}

internal class StubSession(val token: String, val account: StubAccount, val deviceId: Long, val expiresAt: Instant) {
    var open = true
}

internal class StubRemoval(val id: String, val account: StubAccount, val deviceId: Long, val binding: String, val reauth: Boolean) {
    var completed = false
}

internal class StubState(seed: Map<String, Any?>) {
    val countries: List<Pair<Map<String, Any?>, List<StubServer>>>
    val plan: Map<String, Any?> = seed.obj("plan")
    val accounts = mutableListOf<StubAccount>()
    val sessions = HashMap<String, StubSession>()
    val removals = HashMap<String, StubRemoval>()
    val receipts = HashMap<String, Pair<String, Instant>>()
    val batches = LinkedHashMap<String, Map<String, Any?>>()
    private var nextAccountId = 1L
    private var nextDeviceId = 1001L

    init {
        countries = seed.list("countries").map { country ->
            country as Map<String, Any?>
            country to country.list("servers").map { item ->
                item as Map<String, Any?>
                StubServer(
                    id = item["id"] as String, peerId = item["peer_id"] as Long, country = country["name"] as String,
                    countryCode = country["code"] as String, flag = country["flag"] as String,
                    city = item["city"] as String, level = (item["level"] as Long).toInt(),
                    port = (item["port"] as Long).toInt(), availability = item["availability"] as? String ?: "active",
                )
            }
        }
        for (item in seed.list("accounts")) {
            item as Map<String, Any?>
            val account = createAccount(item["email"] as String, item["password"] as String?)
            for (device in item.list("devices")) {
                device as Map<String, Any?>
                addDevice(account, device["android_id"] as String, device["name"] as String, device["platform"] as String).apply {
                    rxBytes = device["rx_bytes"] as Long
                    txBytes = device["tx_bytes"] as Long
                    lastSeen = Instant.parse(device["last_seen_at"] as String)
                }
            }
        }
    }

    val servers: List<StubServer> get() = countries.flatMap { it.second }

    fun account(email: String): StubAccount? = accounts.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun createAccount(email: String, password: String?): StubAccount =
        StubAccount(nextAccountId++, email.trim().lowercase(), password).also { accounts += it }

    fun addDevice(account: StubAccount, androidId: String, name: String, platform: String): StubDevice {
        val slot = generateSequence(1) { it + 1 }.first { slot -> account.devices.none { it.slot == slot } }
        return StubDevice(nextDeviceId++, slot, name, platform, androidId).also { account.devices += it }
    }

    fun openSession(account: StubAccount, device: StubDevice): StubSession =
        StubSession(randomToken(), account, device.id, Instant.now().plusSeconds(30L * 24 * 3600)).also { sessions[it.token] = it }

    /** The wg-quick text of [device] for [server], with the AmneziaWG obfuscation values of that server. */
    fun config(device: StubDevice, server: StubServer, endpointHost: String): String = """
        [Interface]
        PrivateKey = ${device.keys.first}
        Address = 10.77.${device.id / 250 % 250}.${device.id % 250 + 2}/32
        DNS = 10.77.0.1
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = ${15 + server.peerId % 50}
        S2 = ${60 + server.peerId % 70}
        H1 = ${100_000L + server.peerId * 4}
        H2 = ${100_001L + server.peerId * 4}
        H3 = ${100_002L + server.peerId * 4}
        H4 = ${100_003L + server.peerId * 4}

        [Peer]
        PublicKey = ${server.keys.second}
        PresharedKey = ${device.presharedKey}
        AllowedIPs = 0.0.0.0/0, ::/0
        Endpoint = $endpointHost:${server.port}
        PersistentKeepalive = 25
    """.trimIndent() + "\n"

    /** Changes whenever a config of the device would read differently. */
    fun configRevision(device: StubDevice, endpointHost: String): String =
        digest(servers.joinToString("\n") { config(device, it, endpointHost) }).take(16)

    companion object {
        private val random = SecureRandom()

        fun load(file: File): StubState = StubState(StubJson.parse(file.readText()) as Map<String, Any?>)

        /** A Curve25519 pair as wg-quick writes it: Base64 of the 32-byte private and public keys. */
        fun keyPair(): Pair<String, String> {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            // The PKCS#8 and X.509 encodings of an X25519 key end with its 32 raw bytes.
            fun raw(encoded: ByteArray) = Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
            return raw(pair.private.encoded) to raw(pair.public.encoded)
        }

        fun randomKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

        fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

        fun digest(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

private fun Map<String, Any?>.list(key: String) = this[key] as List<Any?>

private fun Map<String, Any?>.obj(key: String) = this[key] as Map<String, Any?>
