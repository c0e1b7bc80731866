package inc.maple.device.core.net

/** Redeeming a pairing code failed. The message is worth showing to staff. */
class PairingException(message: String) : Exception(message)
