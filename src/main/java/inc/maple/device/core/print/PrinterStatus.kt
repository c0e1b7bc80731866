package inc.maple.device.core.print

/**
 * What a [PrinterDriver] learned about the printer or a print job.
 */
enum class PrinterStatus {
    /** The printer reported it is ready. */
    READY,

    /** The printer reported it is out of paper. */
    PAPER_OUT,

    /** The printer reported a fault. */
    ERROR,

    /**
     * The printer was not asked, or did not answer.
     *
     * It is not a warning and it must not be rendered as one.
     */
    UNKNOWN,
}
