/*
 * Checks that configurePrinter stores a network printer selection, that getState reports it, that
 * the printer check reaches ready, and that a blank host is refused with its message.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigurePrinterTest : AppFixture() {
    @Test
    fun savesTheSelectionAndChecksThePrinter() {
        networkPrinter()
        val saved = DeviceStore(app).printerConfig()!!
        assertEquals("127.0.0.1", (saved.driver as PrinterConfig.NetworkEscPos).host)
        assertEquals(saved.toMap(), state()["printerConfig"])
        until("the printer check") { state()["printer"] == "ready" }

        // A host of one space is refused, and the last assertion shows that the earlier selection
        // stays stored unchanged.
        val error = assertThrows(IllegalArgumentException::class.java) {
            call("configurePrinter", mapOf("driver" to mapOf("kind" to "network-escpos", "host" to " ")))
        }
        assertEquals("Enter the printer's IP address", error.message)
        assertEquals(saved, DeviceStore(app).printerConfig())
    }
}
