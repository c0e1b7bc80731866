/*
 * Drives the device's built-in printer over a Bluetooth RFCOMM socket. print builds the whole
 * ESC/POS job with EscPos, opens a fresh connection through connect, writes the job, waits a drain
 * time scaled to its size, then reads the status on the same socket. status opens a separate
 * connection just for the status query. connect picks the bonded printer by name or address and
 * races the blocking connect against a shared watchdog that closes the socket after the timeout.
 * Failures reach callers as PrintException from print, but only as a status value from status.
 */
package inc.maple.device.core.print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** The device's built-in receipt printer, reached over Bluetooth. */
class InnerPrinterDriver(private val context: Context) : PrinterDriver {

    override fun print(raster: Raster): PrinterStatus {
        val job = EscPos.job(raster)
        try {
            connect().use { socket ->
                val out = socket.outputStream
                out.write(job)
                out.flush()
                // Give the printer time to clock out the job before the socket closes.
                Thread.sleep(job.size / DRAIN_BYTES_PER_MILLI + DRAIN_MILLIS_BASE)
                val status = queryStatus(socket.inputStream, out)
                Log.i(TAG, "Status after printing: $status")
                return status
            }
        } catch (e: PrintException) {
            // Rethrown unchanged so the status and message set in connect are not replaced by the
            // generic wrappers below.
            throw e
        } catch (e: SecurityException) {
            throw PrintException(
                PrinterStatus.ERROR,
                "Bluetooth permission not granted",
                e,
            )
        } catch (e: IOException) {
            throw PrintException(
                PrinterStatus.ERROR,
                "Could not reach the built-in printer: ${e.message}",
                e,
            )
        }
    }

    override fun status(): PrinterStatus {
        return try {
            connect().use { socket ->
                queryStatus(socket.inputStream, socket.outputStream)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Status check failed", e)
            // status never throws: a PrintException gives its own status, and any other failure
            // gives ERROR.
            if (e is PrintException) e.status else PrinterStatus.ERROR
        }
    }

    private fun connect(): BluetoothSocket {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw PrintException(PrinterStatus.ERROR, "This device has no Bluetooth")
        if (!adapter.isEnabled) {
            throw PrintException(PrinterStatus.ERROR, "Bluetooth is off")
        }

        val device = find(adapter)
            ?: throw PrintException(
                PrinterStatus.ERROR,
                "No built-in printer is paired with this device",
            )

        val socket = device.createRfcommSocketToServiceRecord(SPP)
        // BluetoothSocket.connect() has no timeout of its own; the watchdog closes the socket
        // to abort a connect that takes too long.
        val watchdog = timeouts.schedule(
            { runCatching { socket.close() } },
            CONNECT_TIMEOUT_MILLIS,
            TimeUnit.MILLISECONDS,
        )
        try {
            socket.connect()
        } catch (e: IOException) {
            socket.close()
            // isDone is true here only if the watchdog already ran and its close caused this
            // failure, so that case is reported as a timeout.
            if (watchdog.isDone) throw IOException("Timed out connecting to the built-in printer", e)
            throw e
        } finally {
            // Cancelling stops a still-pending watchdog from closing a socket that connected in
            // time.
            watchdog.cancel(false)
        }
        return socket
    }

    private fun find(adapter: BluetoothAdapter): BluetoothDevice? {
        // bondedDevices can be null, which is treated as no paired devices; the first device
        // matching either the name or the address wins.
        return adapter.bondedDevices.orEmpty().firstOrNull {
            it.name == NAME || it.address == ADDRESS
        }
    }

    companion object {
        private const val TAG = "InnerPrinterDriver"

        const val NAME = "InnerPrinter"
        const val ADDRESS = "00:11:22:33:44:55"

        private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        private const val CONNECT_TIMEOUT_MILLIS = 8000L

        // Time allowed for the printer to clock out a job before the socket closes:
        // a fixed base plus the job's size at an assumed transfer rate.
        private const val DRAIN_MILLIS_BASE = 500L
        /**
         * An Int, so the division in print drops any remainder before the base is added.
         */
        private const val DRAIN_BYTES_PER_MILLI = 50

        /** One process-wide watchdog for connect timeouts, running on a daemon thread. */
        private val timeouts: ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "printer-connect-timeout").apply { isDaemon = true }
            }
    }
}
