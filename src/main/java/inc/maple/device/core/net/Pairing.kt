package inc.maple.device.core.net

/** What redeeming a pairing code returns. */
class Pairing(
    val deviceToken: String,
    val deviceId: String,
    val storePublicId: String,
)
