/*
 * Checks setRole: kiosk requires a URL, which is stored trimmed; a missing URL is refused and the
 * role is kept; and the printer role clears the kiosk URL.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SetRoleTest : AppFixture() {
    @Test
    fun switchesRoleWithItsKioskUrl() {
        val kiosk = call("setRole", "kiosk", " https://kiosk.vendor.example/menu ")
        assertEquals("kiosk", kiosk["role"])
        assertEquals("https://kiosk.vendor.example/menu", kiosk["kioskUrl"])

        // The failed call must leave the earlier kiosk role in place, which the next assertion
        // confirms.
        val error = assertThrows(IllegalArgumentException::class.java) { call("setRole", "kiosk", null) }
        assertEquals("Enter the kiosk URL", error.message)
        assertEquals("kiosk", state()["role"])

        val printer = call("setRole", "printer", null)
        assertEquals("printer", printer["role"])
        assertEquals(null, printer["kioskUrl"])
    }
}
