/*
 * Runs the device against the portal end to end. A job file is claimed, printed and reported; a
 * job whose report was lost is reported again without a second print; and settings pushed over the
 * websocket change the printer width, role and kiosk URL and are acknowledged in a heartbeat.
 */
package inc.maple.device.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkLoopTest : AppFixture() {
    @Test
    fun claimsPrintsReportsAndAppliesPortalSettings() {
        val printer = networkPrinter()
        val portal = portal()
        val job = """{"version":1,"job_id":"order-7","lines":[{"type":"text","text":"Order 7","align":"left","size":"large","bold":true}]}"""
        File(portal.jobsDir, "order-7.json").writeText(job)
        pair(portal)
        until("the job's report") { portal.results["order-7"] != null }
        assertEquals("printed", portal.results["order-7"]!!.getString("status"))
        assertEquals(1, printer.receipts.size)
        assertEquals("order-7", (state()["lastJob"] as Map<*, *>)["id"])

        // The report was lost: the next claim, hinted by a new job, returns the job again, and it
        // is reported, not printed.
        portal.results.remove("order-7")
        // The new file makes the portal send work over the push channel. The claim then returns
        // both jobs because order-7 has no result, yet only order-8 adds a receipt.
        File(portal.jobsDir, "order-8.json").writeText(job.replace("order-7", "order-8"))
        until("both reports") { portal.results["order-7"] != null && portal.results["order-8"] != null }
        assertEquals(2, printer.receipts.size)

        until("the push channel") { state()["push"] == "connected" }
        // Changing the settings file makes the portal push config, and version 2 is the number a
        // later heartbeat must echo as applied_config_version.
        portal.settingsFile.writeText(
            """{"version":2,"config":{"printer":{"driver":"network-escpos","host":"127.0.0.1","port":$printerPort,"width_dots":576},
               "role":"kiosk","kiosk_url":"https://kiosk.vendor.example/"}}""",
        )
        until("the pushed settings") { state()["role"] == "kiosk" }
        assertEquals(576, (state()["printerConfig"] as Map<*, *>)["widthDots"])
        assertEquals("https://kiosk.vendor.example/", state()["kioskUrl"])
        until("a heartbeat at version 2") { portal.heartbeats.any { it.optInt("applied_config_version") == 2 } }
    }
}
