package inc.maple.device.core.print

/**
 * Anything that can put paper out and say, when it can, whether it did.
 */
interface PrinterDriver {
    /**
     * Write [raster] and report what the printer said about it.
     *
     * [PrinterStatus.UNKNOWN] is a normal answer, not an error. Throws
     * [PrintException] when the job could not be printed.
     */
    @Throws(PrintException::class)
    fun print(raster: Raster): PrinterStatus

    /**
     * Ask the printer about itself without printing anything.
     */
    fun status(): PrinterStatus
}
