package inc.maple.device.core.net

import java.io.IOException

/** The HTTP calls a tablet makes once paired. */
interface DeviceApi {
    /**
     * Non-2xx statuses come back as responses; IOException means the request itself failed.
     */
    @Throws(IOException::class)
    fun claim(): ApiResponse

    @Throws(IOException::class)
    fun report(
        jobId: String,
        body: String,
    ): ApiResponse

    @Throws(IOException::class)
    fun pushConnect(): ApiResponse

    /** Says the tablet is alive; the response carries the config version. */
    @Throws(IOException::class)
    fun heartbeat(body: String): ApiResponse

    @Throws(IOException::class)
    fun config(): ApiResponse
}
