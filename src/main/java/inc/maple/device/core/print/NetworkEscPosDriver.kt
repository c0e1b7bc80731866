package inc.maple.device.core.print

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Prints ESC/POS to a network receipt printer over TCP. The network sibling of
 * [InnerPrinterDriver], reusing [EscPos] so the two transports share image and status
 * framing.
 */
class NetworkEscPosDriver(
    private val host: String,
    private val port: Int = DEFAULT_PORT,
) : PrinterDriver {

    override fun print(raster: Raster): PrinterStatus {
        try {
            open().use { socket ->
                val job = EscPos.job(raster)
                socket.outputStream.run {
                    write(job)
                    flush()
                }
                val status = queryStatus(socket.inputStream, socket.outputStream)
                Log.i(TAG, "Status after printing at $host:$port: $status")
                awaitClose(socket)
                return status
            }
        } catch (e: IOException) {
            throw PrintException(
                PrinterStatus.ERROR,
                "Could not reach the printer at $host:$port: ${e.message}",
                e,
            )
        }
    }

    /**
     * Waits for the printer to close once it is done with the job, bounded by
     * [CLOSE_WAIT_MILLIS].
     */
    private fun awaitClose(socket: Socket) {
        socket.shutdownOutput()
        socket.soTimeout = CLOSE_WAIT_MILLIS
        try {
            while (socket.inputStream.read() >= 0) Unit
        } catch (e: SocketTimeoutException) {
            Log.i(TAG, "Printer at $host:$port kept the socket open")
        }
    }

    override fun status(): PrinterStatus {
        return try {
            open().use { socket ->
                queryStatus(socket.inputStream, socket.outputStream)
            }
        } catch (e: IOException) {
            Log.w(TAG, "Status check failed", e)
            PrinterStatus.ERROR
        }
    }

    private fun open(): Socket {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS)
            socket.soTimeout = READ_TIMEOUT_MILLIS
        } catch (e: IOException) {
            socket.close()
            throw e
        }
        return socket
    }

    companion object {
        private const val TAG = "NetworkEscPosDriver"

        /** The raw printing port network receipt printers listen on. */
        const val DEFAULT_PORT = 9100

        private const val CONNECT_TIMEOUT_MILLIS = 5_000

        // Read timeout for replies from the printer.
        private const val READ_TIMEOUT_MILLIS = 10_000

        // How long to wait for the printer to close the connection after a job.
        private const val CLOSE_WAIT_MILLIS = 2_000
    }
}
