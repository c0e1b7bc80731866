package inc.maple.device.core.print

/**
 * A print job that did not reach paper. [status] says why.
 */
class PrintException(
    val status: PrinterStatus,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
