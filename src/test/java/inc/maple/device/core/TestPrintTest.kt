/*
 * Checks that testPrint prints an inked slip on the network printer and then, after
 * configurePrinter switches to the built-in printer at 576 dots, on that printer instead.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ReopenableBluetoothSocket

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReopenableBluetoothSocket::class])
class TestPrintTest : AppFixture() {
    @Test
    fun printsTheTestSlipOnEitherPrinter() {
        val network = networkPrinter()
        assertEquals(true, host.call("testPrint"))
        assertEquals(1, network.receipts.size)
        assertTrue(inked(network.receipts[0]) > 1000)

        val inner = innerPrinter()
        call("configurePrinter", mapOf("driver" to mapOf("kind" to "inner-printer"), "widthDots" to 576.0))
        // Printing waits until the state reports the built-in printer ready, and the last
        // assertion shows that printing leaves it ready.
        until("the built-in printer's check") { state()["printer"] == "ready" }
        assertEquals(true, host.call("testPrint"))
        assertEquals(1, inner.receipts.size)
        assertEquals("ready", state()["printer"])
    }
}
