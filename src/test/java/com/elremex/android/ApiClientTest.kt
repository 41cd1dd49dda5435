/*
 * Tests the API client end to end against the stub server that TestHost starts. Each test uses a
 * fresh random e-mail, so accounts never collide on the shared server. The tests cover four areas:
 * registration, login and logout; an account's devices, subscription and traffic; the ETag-guarded
 * server pool and configs before and after TestHost.setPaid; and device removal with its binding
 * check and polling. Within a test the calls must run in the order written, because later calls
 * use the sessions, devices and etags that earlier calls produced.
 */
package com.elremex.android

import com.elremex.android.data.ApiException
import com.elremex.android.data.ConfigsResponse
import com.elremex.android.data.DATA_API
import com.elremex.android.data.DeviceBinding
import com.elremex.android.data.DeviceFailure
import com.elremex.android.data.DeviceIdentity
import com.elremex.android.data.DeviceRequestException
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.PoolResponse
import com.elremex.android.data.RemovalStatus
import com.elremex.android.data.UnauthorizedException
import java.util.UUID
import org.amnezia.awg.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NimsyApiClient against the stub API server, one fresh account per test. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val api = NimsyApiClient(DATA_API)
    /**
     * Eight characters of a random UUID keep each test's account distinct, since the server is
     * started once per JVM and keeps every account registered before.
     */
    private val email = "api-${UUID.randomUUID().toString().take(8)}@nimsy.example"
    private val phone = identity("00000000000000a1")

    /**
     * Only the Android ID differs between identities, so a new ID means a second device, while
     * repeating the phone's ID gives back the phone's device.
     */
    private fun identity(androidId: String) = DeviceIdentity(androidId, "Google", "google", "Pixel 9", "15", "3.3.11")

    @Before
    fun host() = TestHost.install()

    @Test
    fun authRegistersSignsInAndClosesTheSession() {
        val registered = api.register(email, "password-1", phone)
        assertEquals(email to "inactive", registered.session.email to registered.session.clientStatus)
        // A second registration with the same e-mail must fail with status 422 and the server's
        // already-registered message.
        val taken = assertThrows(ApiException::class.java) { api.register(email, "password-1", phone) }
        assertEquals(422 to "Этот e-mail уже зарегистрирован", taken.statusCode to taken.message)
        assertEquals("Неверный e-mail или пароль", assertThrows(ApiException::class.java) { api.login(email, "wrong", phone) }.message)
        // Spaces around the e-mail are accepted, and logging in again from the same identity
        // returns the device id created at registration, not a new one.
        val again = api.login(" $email ", "password-1", phone)
        assertEquals(registered.device.id, again.device.id)
        // Logout ends only this session: its token is then refused with UnauthorizedException,
        // while the token from registration still reads the account.
        api.logout(again.session.accessToken)
        assertThrows(UnauthorizedException::class.java) { api.account(again.session.accessToken) }
        assertEquals(email, api.account(registered.session.accessToken).email)
    }

    @Test
    fun accountFamilyDescribesAnUnpaidAccountWithTwoDevices() {
        val phoneId = api.register(email, "password-1", phone).device.id
        val tablet = api.login(email, "password-1", identity("00000000000000b2"))
        val token = tablet.session.accessToken
        // Devices come back in the order they were bound, phone then tablet, and only the device
        // of the calling token is marked current.
        assertEquals(listOf(phoneId, tablet.device.id), api.devices(token).map { it.id })
        assertEquals(listOf(false, true), api.accountDevices(token).map { it.current })
        val subscription = api.subscription(token)
        assertEquals(listOf("inactive", false, null), listOf(subscription.status, subscription.usable, subscription.planName))
        // Traffic for the period "30d" maps each device id to a byte count, which is zero for both
        // devices on a fresh account.
        assertEquals(mapOf(phoneId to 0L, tablet.device.id to 0L), api.traffic(token, "30d").deviceBytes)
        // An unknown token such as "closed" is refused the same way as a logged-out one.
        assertThrows(UnauthorizedException::class.java) { api.subscription("closed") }
    }

    @Test
    fun serversAnswer304AndConfigsWait403ForThePurchase() {
        val auth = api.register(email, "password-1", phone)
        val (token, device) = auth.session.accessToken to auth.device.id
        // With no etag the server must send the full pool, so the cast to Modified holds, and its
        // etag is kept for the conditional requests below.
        val pool = api.serverPool(token, device, null) as PoolResponse.Modified
        assertFalse(pool.subscriptionUsable)
        val frankfurt = pool.profiles.first()
        assertEquals(listOf("DE", "Франкфурт", "🇩🇪", 3), listOf(frankfurt.countryCode, frankfurt.city, frankfurt.flag, frankfurt.channelLevel))
        // Sending back the same etag yields NotModified, which is the 304 case the test name
        // refers to.
        assertEquals(PoolResponse.NotModified, api.serverPool(token, device, pool.etag))
        // Configs are refused with 403 while the subscription is not usable, even though the pool
        // is listed.
        assertEquals(403, assertThrows(ApiException::class.java) { api.serverConfigs(token, device, null) }.statusCode)

        TestHost.setPaid(email)
        // Paying changes subscriptionUsable, so the old etag no longer matches and the pool comes
        // back as Modified.
        assertTrue((api.serverPool(token, device, pool.etag) as PoolResponse.Modified).subscriptionUsable)
        val configs = api.serverConfigs(token, device, null) as ConfigsResponse.Modified
        val ready = configs.profiles.mapNotNull { it.config }
        assertEquals(3, ready.size)
        // Profiles without a config are dropped by mapNotNull, and each of the three that remain
        // must parse as an AmneziaWG config with exactly one peer.
        ready.forEach { assertEquals(1, Config.parse(it.byteInputStream()).peers.size) }
        assertEquals(ConfigsResponse.NotModified, api.serverConfigs(token, device, configs.etag))
        assertEquals("Nimsy Плюс", api.subscription(token).planName)
    }

    @Test
    fun deviceRemovalChecksTheBindingPollsAndEndsTheOwnSession() {
        api.register(email, "password-1", phone)
        val token = api.login(email, "password-1", identity("00000000000000b2")).session.accessToken
        // This binding is read before the phone logs in again; the test expects that login to
        // change the binding, so removing with the old bindingId fails with BindingChanged.
        val stale = api.accountDevices(token).single { !it.current }
        api.login(email, "password-1", phone)
        val changed = assertThrows(DeviceRequestException::class.java) { api.removeDevice(token, DeviceBinding(stale.id, stale.bindingId!!)) }
        assertEquals(DeviceFailure.BindingChanged, changed.reason)
        val other = api.accountDevices(token).single { !it.current }
        // With the current binding the removal is accepted as Pending, and polling deviceRemoval
        // with the operation id then reports Completed.
        val operation = api.removeDevice(token, DeviceBinding(other.id, other.bindingId!!))
        assertEquals(RemovalStatus.Pending, operation.status)
        assertEquals(RemovalStatus.Completed, api.deviceRemoval(token, operation.id).status)
        val own = api.accountDevices(token).single()
        // Removing the caller's own device asks for re-authentication, and after that any call
        // with this token fails as Unauthorized.
        assertTrue(api.removeDevice(token, DeviceBinding(own.id, own.bindingId!!)).reauthRequired)
        assertEquals(DeviceFailure.Unauthorized, assertThrows(DeviceRequestException::class.java) { api.accountDevices(token) }.reason)
    }
}
