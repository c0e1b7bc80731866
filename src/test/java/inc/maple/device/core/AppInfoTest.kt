/*
 * Checks that JS gets the app's version code, and that the runtime version and update id from
 * setAppInfo reach the portal in the first heartbeat after pairing.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppInfoTest : AppFixture() {
    @Test
    fun reportsOtaIdentityAndVersionCode() {
        assertEquals(1, host.call("appVersionCode"))
        // Set before pairing, because only the first heartbeat is checked.
        host.call("setAppInfo", mapOf("runtimeVersion" to "52.0", "updateId" to "update-7"))
        val portal = portal()
        pair(portal)
        until("a heartbeat") { portal.heartbeats.isNotEmpty() }
        val beat = portal.heartbeats[0]
        assertEquals("52.0", beat.getString("runtime_version"))
        assertEquals("update-7", beat.getString("update_id"))
        assertEquals("1.0", beat.getString("app_version"))
    }
}
