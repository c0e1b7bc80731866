package inc.maple.device.core.kiosk

import inc.maple.device.core.print.PrintDocument

/**
 * A message received from a kiosk page over the print bridge: the ready
 * handshake, a print document, or an invalid payload.
 */
sealed interface KioskMessage {

    object Ready : KioskMessage
    data class Print(val document: PrintDocument) : KioskMessage
    data class Invalid(val error: String) : KioskMessage

    companion object {
        const val CONNECT = "maple-printer:connect"
        const val READY = "maple-printer:ready"

        fun parse(data: String?): KioskMessage {
            if (data == null) return Invalid("Empty message")

            return when {
                // Only an exact READY string is the handshake. Every other string, CONNECT
                // included, is handed to PrintDocument.parse.
                data == READY -> Ready
                else -> try {
                    Print(PrintDocument.parse(data))
                } catch (error: PrintDocument.InvalidDocumentException) {
                    Invalid(error.message ?: "Invalid print document")
                }
            }
        }
    }
}
