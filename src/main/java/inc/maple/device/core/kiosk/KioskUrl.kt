/*
 * Validates kiosk URLs, compares their origins, and builds the cookie strings that carry a device
 * token to a kiosk page. validate and isLocalHost decide which URLs are accepted, and
 * mayReceiveDeviceToken decides whether the token cookie may go to one. deviceTokenCookie and
 * clearedDeviceTokenCookie share the cookie name, path and attributes, so the cleared form
 * overwrites the earlier cookie. All parsing goes through parse, which maps syntax errors to null;
 * the other methods return false or null on such input, while validate throws
 * IllegalArgumentException.
 */
package inc.maple.device.core.kiosk

import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder

/**
 * Pure kiosk-URL rules.
 */
object KioskUrl {

    /**
     * Whether the kiosk URL may receive the device token cookie: https pages
     * on the vendor domain, or pages on the API host.
     */
    fun mayReceiveDeviceToken(kioskUrl: String, apiBaseUrl: String?): Boolean {
        val uri = parse(kioskUrl) ?: return false
        val host = uri.host?.lowercase() ?: return false
        val https = uri.scheme?.lowercase() == "https"
        // The leading dot lets subdomains match but not a host that merely ends in the same
        // letters, such as xvendor.example.
        if (https && (host == MAPLE_HOST || host.endsWith(".$MAPLE_HOST"))) return true

        val base = apiBaseUrl?.let(::parse) ?: return false
        // Ports are not compared, and an http API base also admits a plain http kiosk page on that
        // host.
        return host == base.host?.lowercase() &&
            (https || base.scheme?.lowercase() == "http")
    }

    const val DEVICE_TOKEN_COOKIE = "maple_kiosk_device_token"
    const val DEVICE_TOKEN_MAX_AGE_SECONDS = 31_536_000L

    fun deviceTokenCookie(token: String, secure: Boolean): String =
        buildString {
            append(DEVICE_TOKEN_COOKIE).append('=')
            append(encodeURIComponent(token))
            append("; Path=/; Max-Age=").append(DEVICE_TOKEN_MAX_AGE_SECONDS)
            append("; SameSite=Lax; HttpOnly")
            if (secure) append("; Secure")
        }

    fun clearedDeviceTokenCookie(secure: Boolean): String =
        "$DEVICE_TOKEN_COOKIE=; Path=/; Max-Age=0; SameSite=Lax; HttpOnly${if (secure) "; Secure" else ""}"

    /**
     * URLEncoder produces form encoding; these replacements turn it into encodeURIComponent form,
     * so "a b~" becomes "a+b%7E" and then "a%20b~".
     */
    private fun encodeURIComponent(value: String): String =
        URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")

    private const val MAPLE_HOST = "vendor.example"
    private val TEN_NET = Regex("^10\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
    private val HOME_NET = Regex("^192\\.168\\.\\d{1,3}\\.\\d{1,3}$")

    /**
     * Normalises and validates a kiosk URL, returning the canonical form
     * to navigate to. https is always allowed; plain http only for
     * localhost and home-lab style addresses. Everything else throws.
     */
    fun validate(input: String): String {
        val trimmed = input.trim()
        require(trimmed.isNotEmpty()) { "Enter the kiosk URL" }

        val uri = parse(trimmed) ?: throw IllegalArgumentException("Not a valid URL: $trimmed")
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        require(scheme == "https" || scheme == "http") {
            "The kiosk URL must start with https://"
        }
        // A URI with a scheme but no authority, such as "https:page", has a null host and fails
        // here.
        require(!host.isNullOrEmpty()) { "Not a valid URL: $trimmed" }
        require(uri.rawUserInfo == null) {
            "The kiosk URL must not contain a user name or password"
        }
        require(scheme == "https" || isLocalHost(host)) {
            "The kiosk URL must use https " +
            "(http only for localhost, 10.x or 192.168.x)"
        }

        // The trimmed input is returned as parsed, keeping its original letter case.
        return uri.toString()
    }

    fun isLocalHost(host: String): Boolean {
        val h = host.lowercase()
        return h == "localhost" || h == "127.0.0.1" ||
            TEN_NET.matches(h) || HOME_NET.matches(h)
    }

    /**
     * The origin (scheme, host and port) of a URL, or null when unparseable.
     * The port is left out when it is the scheme's default.
     */
    fun origin(url: String): String? {
        val uri = parse(url) ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val port = uri.port
        val effectivePort = if (port == -1) defaultPort(scheme) else port

        return if (port == -1 || effectivePort == defaultPort(scheme)) {
            "$scheme://$host"
        } else {
            "$scheme://$host:$port"
        }
    }

    fun sameOrigin(url: String?, kioskUrl: String): Boolean {
        if (url == null) return false

        val candidate = origin(url) ?: return false
        // An unparseable kioskUrl has a null origin, which never equals a non-null candidate.
        return candidate == origin(kioskUrl)
    }

    /**
     * An unknown scheme yields -1, so only an omitted port counts as its default.
     */
    private fun defaultPort(scheme: String) = when (scheme) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }

    private fun parse(url: String): URI? =
        try {
            URI(url)
        } catch (_: URISyntaxException) {
            null
        }
}
