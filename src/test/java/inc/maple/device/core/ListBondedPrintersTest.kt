/*
 * Checks that listBondedPrinters reports the bonded Robolectric Bluetooth device by its name and
 * address.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListBondedPrintersTest : AppFixture() {
    @Test
    fun listsBondedDevices() {
        innerPrinter()
        assertEquals(listOf(mapOf("name" to "InnerPrinter", "address" to "00:11:22:33:44:55")), host.call("listBondedPrinters"))
    }
}
