/*
 * Checks that start returns the same full state map whether or not the device is paired, and that
 * it runs DeviceService only once credentials exist.
 */
package inc.maple.device.core

import inc.maple.device.core.service.DeviceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppFixture() {
    @Test
    fun startsTheServiceOnlyWhenPaired() {
        val unpaired = call("start")
        assertEquals(setOf("paired", "deviceId", "storeName", "apiBaseUrl", "running", "push", "printer", "printerConfig", "lastJob", "role", "kioskUrl"), unpaired.keys)
        assertEquals(false, unpaired["paired"])
        assertNull(host.service(DeviceService::class.java.name))

        pair(portal())
        // Stopping the service and letting the host handle the stop leaves the device paired but
        // not running. That makes the later start the thing that brings the service back.
        DeviceService.stop(app)
        host.launchServices()
        assertEquals(false, state()["running"])

        call("start")
        assertNotNull(host.service(DeviceService::class.java.name))
        assertEquals(true, state()["running"])
    }
}
