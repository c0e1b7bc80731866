/*
 * Checks pairing end to end: bad input is refused with a clear message, a good code stores
 * credentials and starts DeviceService with its work loop, and pairing again moves the running
 * loop to the new token.
 */
package inc.maple.device.core

import inc.maple.device.core.service.DeviceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairTest : AppFixture() {
    @Test
    fun pairsStoresCredentialsAndStartsTheService() {
        val portal = portal()
        // A text that is not a URL fails with IllegalArgumentException, while a real portal URL
        // with an unknown code brings back the portal's own 400 message.
        assertEquals("Not a valid API URL: portal", assertThrows(IllegalArgumentException::class.java) { call("pair", "portal", CODE) }.message)
        assertEquals("Pairing code 1111 is not known", assertThrows(Exception::class.java) { call("pair", portal.url, "1111") }.message)

        val state = pair(portal)
        assertEquals(true, state["paired"])
        assertEquals(STORE, state["storeName"])
        assertNotNull(host.service(DeviceService::class.java.name))
        val credentials = DeviceStore(app).credentials()!!
        assertEquals(state["deviceId"], credentials.deviceId)
        assertEquals(portal.url, credentials.apiBaseUrl)
        until("the work loop") { state()["running"] == true }

        // Paired again while the loop runs: the loop starts over on the new token, so its first
        // heartbeat comes at once and the portal takes it.
        until("the first heartbeat") { portal.heartbeats.size == 1 }
        // The portal numbers its pairings, so this one is device-2, and it records heartbeats only
        // under its current token, so the second heartbeat proves the switch.
        assertEquals("device-2", pair(portal)["deviceId"])
        until("a heartbeat on the new token") { portal.heartbeats.size == 2 }
    }
}
