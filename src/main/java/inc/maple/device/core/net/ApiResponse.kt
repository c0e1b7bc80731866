package inc.maple.device.core.net

/** A raw response: the HTTP status and the body text. */
class ApiResponse(val status: Int, val body: String)
