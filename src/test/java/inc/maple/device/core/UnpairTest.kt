/*
 * Checks that unpair stops the work loop and DeviceService and erases both the stored credentials
 * and the ledger of printed job ids.
 */
package inc.maple.device.core

import inc.maple.device.core.net.PrintedJobs
import inc.maple.device.core.service.DeviceService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnpairTest : AppFixture() {
    @Test
    fun stopsTheLoopAndDropsPrintedIdsAndCredentials() {
        pair(portal())
        until("the work loop") { state()["running"] == true }
        val ledger = File(app.filesDir, "printed-job-ids")
        // An id recorded before unpairing must be gone afterwards, which is checked through a new
        // PrintedJobs on the same file.
        PrintedJobs(ledger).add("order-1")

        val state = call("unpair")
        assertEquals(false, state["paired"])
        assertEquals(false, state["running"])
        assertNull(host.service(DeviceService::class.java.name))
        assertNull(DeviceStore(app).credentials())
        assertFalse(PrintedJobs(ledger).contains("order-1"))
    }
}
