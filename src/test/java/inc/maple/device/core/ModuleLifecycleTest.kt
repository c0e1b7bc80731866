/*
 * Checks that setRole sends an onStateChange event carrying the new role while the modules live,
 * and that after every module's onDestroy the same call sends none.
 */
package inc.maple.device.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleLifecycleTest : AppFixture() {
    @Test
    fun sendsEveryStateChangeUntilDestroyed() {
        call("setRole", "printer", null)
        assertEquals("onStateChange", events.last().first)
        assertEquals("printer", events.last().second!!["role"])

        host.modules.forEach { it.onDestroy() }
        val sent = events.size
        call("setRole", "printer", null)
        assertEquals(sent, events.size)
    }
}
