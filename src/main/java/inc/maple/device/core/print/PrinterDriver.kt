package inc.maple.device.core.print

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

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

/**
 * How long to wait for a status reply before giving up.
 */
const val STATUS_TIMEOUT_MILLIS = 1_500L

/**
 * Runs the two one-byte status queries and decodes what comes back.
 *
 * [output] goes out to the printer and [input] comes back from it.
 *
 * A printer that does not answer the first query is [PrinterStatus.UNKNOWN].
 */
@Throws(IOException::class)
fun queryStatus(
    input: InputStream,
    output: OutputStream,
    timeoutMillis: Long = STATUS_TIMEOUT_MILLIS,
): PrinterStatus {
    // When the first query gets no reply, the paper query is never sent.
    val printer = ask(input, output, EscPos.PRINTER_STATUS_QUERY, timeoutMillis) ?: return PrinterStatus.UNKNOWN
    val paper = ask(input, output, EscPos.PAPER_STATUS_QUERY, timeoutMillis)

    // A missing paper reply is passed on as null rather than read as out of paper.
    return EscPos.status(printer, paper)
}

/** One status query. Returns the reply, or null if the printer did not give one in time. */
@Throws(IOException::class)
fun ask(
    input: InputStream,
    output: OutputStream,
    query: ByteArray,
    timeoutMillis: Long,
): Int? {
    // Drain first, so a stale byte left by an earlier query cannot be read back
    // as the answer to this one.
    while (input.available() > 0) input.read()

    // Flushed before the deadline is set, so the timeout counts from when the query has been sent.
    output.write(query)
    output.flush()

    // Skip anything that is not a status reply.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        while (input.available() > 0) {
            val byte = input.read()
            // A negative read means the stream ended, which is treated like no reply.
            if (byte < 0) return null
            if (EscPos.isStatusReply(byte)) return byte
        }
        // Polls every 20 ms, so the default 1,500 ms allows about 75 checks.
        Thread.sleep(20)
    }

    return null
}
