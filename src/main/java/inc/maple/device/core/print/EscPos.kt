package inc.maple.device.core.print

import java.io.ByteArrayOutputStream

/**
 * Builds ESC/POS byte streams for thermal printers. Nothing here touches a connection or the
 * Android framework: it is byte arithmetic over a [Raster].
 */
object EscPos {
    // ESC @ - Initialise printer
    private val INIT = byteArrayOf(0x1B, 0x40)

    // Maximum raster rows per image band.
    const val MAX_CHUNK_ROWS = 256

    const val FEED_LINES_AFTER = 4

    // Status queries; [status] parses the replies.
    // Printer status query: DLE EOT 1
    val PRINTER_STATUS_QUERY = byteArrayOf(0x10, 0x04, 0x01)
    // Paper status query: DLE EOT 4
    val PAPER_STATUS_QUERY = byteArrayOf(0x10, 0x04, 0x04)

    /** Full print job: init, the raster image, then the status queries. */
    fun job(raster: Raster): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(INIT)
        out.write(image(raster))
        out.write(PRINTER_STATUS_QUERY)
        out.write(PAPER_STATUS_QUERY)
        return out.toByteArray()
    }

    /**
     * The raster as one image per band of at most [maxChunkRows] rows: a band header, two
     * width bytes (bytes per row), two height bytes (rows in this band), then that band's
     * slice of [Raster.bits]. Written straight off the slice bounds, so the only buffer is the
     * output itself.
     */
    fun image(raster: Raster, maxChunkRows: Int = MAX_CHUNK_ROWS): ByteArray {
        val out = ByteArrayOutputStream()
        val bytesPerRow = raster.bytesPerRow
        var y = 0
        while (y < raster.height) {
            val rows = minOf(maxChunkRows, raster.height - y)
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00)) // band header: GS v 0, normal mode
            out.write(bytesPerRow and 0xFF)                // width in bytes, low
            out.write(bytesPerRow shr 8)                   // width in bytes, high
            out.write(rows and 0xFF)                       // height, low
            out.write(rows shr 8)                          // height, high
            out.write(raster.bits, y * bytesPerRow, rows * bytesPerRow)
            y += rows
        }
        return out.toByteArray()
    }

    /** A status reply is a single byte with bits 1 and 4 set and bits 0 and 7 clear. */
    fun isStatusReply(reply: Int): Boolean = reply in 0..0xFF && reply and 0x93 == 0x12

    fun paperOut(reply: Int): Boolean = reply and 0x60 != 0

    fun offline(reply: Int): Boolean = reply and 0b0000_1000 != 0

    /**
     * Reads the replies to the status queries. Anything that does not parse as a status reply
     * is ignored; paper-out wins over an offline printer, and with no usable reply at all the
     * status is [PrinterStatus.UNKNOWN].
     */
    fun status(printerReply: Int?, paperReply: Int?): PrinterStatus {
        val printer = printerReply?.takeIf(::isStatusReply)
        val paper = paperReply?.takeIf(::isStatusReply)
        return when {
            paper != null && paperOut(paper) -> PrinterStatus.PAPER_OUT
            printer != null && offline(printer) -> PrinterStatus.ERROR
            printer != null || paper != null -> PrinterStatus.READY
            else -> PrinterStatus.UNKNOWN
        }
    }
}
