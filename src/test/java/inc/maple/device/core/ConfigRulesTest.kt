/*
 * Exercises the validation and parsing rules directly, without the host: kiosk URL checks and
 * origin matching, the device-token cookie strings, role and printer config validation with its
 * JSON round trip, and how a published remote config becomes a plan of changes. Errors are
 * compared by exact message, so any change of wording fails these tests.
 */
package inc.maple.device.core

import inc.maple.device.core.kiosk.KioskUrl
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    /**
     * assertThrows returns the thrown exception, so both its type and its exact message are
     * checked.
     */
    private fun rejects(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    @Test
    fun kioskUrlAllowsHttpsAndLocalHttpOnly() {
        // Surrounding spaces are trimmed, but the host's case and the query are kept as given.
        assertEquals("https://Kiosk.example/menu?t=1", KioskUrl.validate("  https://Kiosk.example/menu?t=1 "))
        listOf("http://localhost:3000/", "http://10.0.0.7/", "http://192.168.1.20/").forEach { KioskUrl.validate(it) }
        rejects("Enter the kiosk URL") { KioskUrl.validate("  ") }
        rejects("The kiosk URL must start with https://") { KioskUrl.validate("ftp://kiosk.example/") }
        // 172.16.x is a private range too, yet plain http is accepted only for localhost, 10.x and
        // 192.168.x, so it is rejected.
        rejects("The kiosk URL must use https (http only for localhost, 10.x or 192.168.x)") { KioskUrl.validate("http://172.16.0.1/") }
        rejects("The kiosk URL must not contain a user name or password") { KioskUrl.validate("https://me:pw@kiosk.example/") }
        rejects("Not a valid URL: https://") { KioskUrl.validate("https://") }
    }

    @Test
    fun kioskUrlOriginsTokenAndCookies() {
        // origin lowercases the scheme and host and drops the default port 443, so the first
        // sameOrigin pair matches while an explicit 8443 does not.
        assertEquals("https://kiosk.example", KioskUrl.origin("HTTPS://Kiosk.Example:443/a"))
        assertEquals("http://localhost:3000", KioskUrl.origin("http://localhost:3000/a"))
        assertTrue(KioskUrl.sameOrigin("https://kiosk.example/b", "https://kiosk.example:443/a"))
        assertFalse(KioskUrl.sameOrigin("https://kiosk.example:8443/", "https://kiosk.example/"))
        assertFalse(KioskUrl.sameOrigin(null, "https://kiosk.example/"))

        // With no API base, shop.vendor.example is accepted while evilvendor.example, which only
        // shares the text suffix, and any plain http page are refused.
        assertTrue(KioskUrl.mayReceiveDeviceToken("https://shop.vendor.example/", null))
        assertFalse(KioskUrl.mayReceiveDeviceToken("https://evilvendor.example/", null))
        assertFalse(KioskUrl.mayReceiveDeviceToken("http://vendor.example/", null))
        // With an API base, plain http is accepted for a 10.x page even on a different port from
        // the API, but not for a public host; https on the API's own host is accepted.
        assertTrue(KioskUrl.mayReceiveDeviceToken("http://10.0.0.5:3000/kiosk", "http://10.0.0.5:8000"))
        assertFalse(KioskUrl.mayReceiveDeviceToken("http://api.example/kiosk", "https://api.example"))
        assertTrue(KioskUrl.mayReceiveDeviceToken("https://api.example/kiosk", "https://api.example"))

        // The token is percent-encoded (space as %20, slash as %2F, ! left as is), lasts a year of
        // 31536000 seconds and gets Secure only when asked; the cleared cookie has an empty value
        // and Max-Age=0.
        assertEquals(
            "maple_kiosk_device_token=a%20b!%2F; Path=/; Max-Age=31536000; SameSite=Lax; HttpOnly; Secure",
            KioskUrl.deviceTokenCookie("a b!/", secure = true),
        )
        assertEquals("maple_kiosk_device_token=; Path=/; Max-Age=0; SameSite=Lax; HttpOnly", KioskUrl.clearedDeviceTokenCookie(false))
    }

    @Test
    fun roleConfigNeedsAUrlOnlyForTheKiosk() {
        // A blank URL for the printer role becomes null, and role names are matched
        // case-sensitively, so Kiosk is unknown.
        assertEquals(RoleConfig(DeviceRole.PRINTER, null), RoleConfig.of("printer", "  "))
        assertEquals(RoleConfig(DeviceRole.PRINTER, "https://k.example/"), RoleConfig.of("printer", "https://k.example/"))
        rejects("Enter the kiosk URL") { RoleConfig.of("kiosk", null) }
        rejects("Unknown role Kiosk") { RoleConfig.of("Kiosk", "https://k.example/") }
    }

    @Test
    fun printerConfigValidatesAndRoundTrips() {
        // The host is trimmed and a null port falls back to 9100.
        val network = PrinterConfig.from("network-escpos", " 10.0.0.9 ", null, 576)
        assertEquals(PrinterConfig(PrinterConfig.NetworkEscPos("10.0.0.9", 9100), 576), network)
        assertEquals(network, PrinterConfig.fromJson(network.toJson()))
        assertEquals(PrinterConfig.DEFAULT, PrinterConfig.fromJson(PrinterConfig.DEFAULT.toJson()))
        rejects("Enter the printer's IP address") { PrinterConfig.from("network-escpos", null, 9100, 384) }
        rejects("Port must be between 1 and 65535") { PrinterConfig.from("network-escpos", "h", 0, 384) }
        rejects("widthDots must be 384 or 576") { PrinterConfig.from("inner-printer", null, null, 500) }
        rejects("Unknown printer kind usb") { PrinterConfig.from("usb", null, null, 384) }
        // fromJson applies the same width rule as from, so a stored width of 200 is refused.
        rejects("widthDots must be 384 or 576") { PrinterConfig.fromJson("""{"driver":{"kind":"inner-printer"},"widthDots":200}""") }
    }

    @Test
    fun remoteConfigPlansOnlyNewerChanges() {
        // A null port takes the default, and an empty kiosk_url counts as no URL published.
        val body = """{"version":7,"config":{"printer":{"driver":"network-escpos","host":"10.0.0.9","port":null,"width_dots":384},"role":"kiosk","kiosk_url":""}}"""
        val remote = RemoteConfig.parse(body)
        val printer = PrinterConfig(PrinterConfig.NetworkEscPos("10.0.0.9"), 384)
        assertEquals(RemoteConfig.Settings("kiosk", null, printer), remote.settings)

        val current = RoleConfig(DeviceRole.PRINTER, "https://k.example/")
        // The applied version 7 equals the published one, so no plan is returned.
        assertNull(remote.plan(7, current, null))
        // Without a published kiosk URL the current one is kept; a printer equal to the current one is left out.
        assertEquals(RemoteConfig.Plan(7, null, RoleConfig(DeviceRole.KIOSK, "https://k.example/")), remote.plan(3, current, printer))
        // The role is already kiosk and there is no current printer, so only the printer change is
        // planned.
        assertEquals(RemoteConfig.Plan(7, printer, null), remote.plan(3, RoleConfig(DeviceRole.KIOSK, "https://k.example/"), null))
        // A config holding only a version still yields a plan with version 8 and no changes.
        assertEquals(RemoteConfig.Plan(8, null, null), RemoteConfig.parse("""{"version":8}""").plan(7, current, null))
        // From RoleConfig.DEFAULT the kiosk plan throws: the published kiosk URL is empty, and
        // there is no current one to keep.
        assertThrows(IllegalArgumentException::class.java) { remote.plan(3, RoleConfig.DEFAULT, null) }
        assertThrows(IllegalArgumentException::class.java) {
            RemoteConfig.parse("""{"version":1,"config":{"role":"printer","printer":{"driver":"usb","width_dots":384}}}""")
        }
        // A missing version surfaces as a JSON error, not as IllegalArgumentException.
        assertThrows(JSONException::class.java) { RemoteConfig.parse("""{"config":null}""") }
    }
}
