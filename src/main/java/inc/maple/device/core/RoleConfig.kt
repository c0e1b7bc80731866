package inc.maple.device.core

import inc.maple.device.core.kiosk.KioskUrl

/**
 * A device role together with its optional kiosk URL.
 */
data class RoleConfig(
    val role: DeviceRole,
    val kioskUrl: String?,
) {
    companion object {
        val DEFAULT = RoleConfig(role = DeviceRole.DEFAULT, kioskUrl = null)

        /**
         * Normalise raw role input. A blank kiosk URL counts as none;
         * the kiosk role needs a kiosk URL.
         */
        fun of(role: String, kioskUrl: String?): RoleConfig {
            val parsedRole = DeviceRole.from(role)
            // A null or blank URL becomes null without validation. Any other value goes through
            // KioskUrl.validate, which may throw IllegalArgumentException.
            val normalizedUrl = kioskUrl?.takeIf { it.isNotBlank() }?.let { KioskUrl.validate(it) }
            // Only the kiosk role requires a URL. Other roles keep a validated URL if one was
            // given.
            require(parsedRole != DeviceRole.KIOSK || normalizedUrl != null) {
                "Enter the kiosk URL"
            }
            return RoleConfig(role = parsedRole, kioskUrl = normalizedUrl)
        }
    }
}
