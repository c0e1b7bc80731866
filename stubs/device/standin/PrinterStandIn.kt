/*
 * Stand-in for a receipt printer (a device): speaks ESC/POS on any input/output stream pair. It
 * takes ESC @ and GS v 0 raster bands, answers DLE EOT 1 and DLE EOT 4 with status bytes (ready,
 * or paper out / offline when started so) and saves each job's raster as a PNG. listen() puts it on
 * the network as a TCP printer; serveBluetooth() puts it behind Robolectric's Bluetooth socket as
 * the built-in printer (with [ReopenableBluetoothSocket] among the test's shadows).
 */
package standin

import android.bluetooth.BluetoothSocket
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

class PrinterStandIn(private val outDir: File, private val state: State = State.READY) {
    enum class State { READY, PAPER_OUT, OFFLINE }

    /** Every receipt saved so far, oldest first. */
    val receipts = CopyOnWriteArrayList<File>()

    /** Serves one connection until its input ends. */
    fun serve(input: InputStream, output: OutputStream) {
        val rows = ByteArrayOutputStream()
        var bytesPerRow = 0
        fun next(): Int = input.read().also { if (it < 0) throw EOFException() }
        try {
            while (true) {
                when (next()) {
                    0x1B -> if (next() == 0x40) rows.reset() // ESC @: a new job
                    0x1D -> if (next() == 0x76 && next() == 0x30) { // GS v 0 m xL xH yL yH, then the band
                        next()
                        bytesPerRow = next() or (next() shl 8)
                        val height = next() or (next() shl 8)
                        repeat(bytesPerRow * height) { rows.write(next()) }
                    }
                    0x10 -> if (next() == 0x04) { // DLE EOT n: the job is out; answer the status query
                        val n = next()
                        if (rows.size() > 0) finish(rows, bytesPerRow)
                        output.write(status(n))
                        output.flush()
                    }
                }
            }
        } catch (_: EOFException) {
            if (rows.size() > 0) finish(rows, bytesPerRow)
        }
    }

    private fun status(n: Int): Int = 0x12 or when {
        n == 1 && state == State.OFFLINE -> 0x08
        n == 4 && state == State.PAPER_OUT -> 0x60
        else -> 0
    }

    private fun finish(rows: ByteArrayOutputStream, bytesPerRow: Int) {
        val bits = rows.toByteArray()
        rows.reset()
        if (state != State.READY) {
            println("Printer stand-in: ${state.name.lowercase()}, job not printed")
            return
        }
        val width = bytesPerRow * 8
        val height = bits.size / bytesPerRow
        val image = BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until height) for (x in 0 until width) {
            val black = bits[y * bytesPerRow + x / 8].toInt() and (0x80 shr (x % 8)) != 0
            image.setRGB(x, y, if (black) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        outDir.mkdirs()
        val file = File(outDir, "receipt-${System.currentTimeMillis()}-${receipts.size + 1}.png")
        ImageIO.write(image, "png", file)
        receipts += file
        println("Printer stand-in: printed $file (${width}x$height dots)")
    }

    /** A network printer on 127.0.0.1 at [port] (0 picks a free one). */
    fun listen(port: Int): ServerSocket {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true, name = "printer-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { socket.use { serve(it.getInputStream(), it.getOutputStream()) } }
            }
        }
        return server
    }

    /**
     * The built-in printer behind Robolectric's Bluetooth socket. The socket's own pipes are tied
     * to the threads that used them last, and the app uses a new thread per status check, so the
     * socket gets plain byte queues instead.
     */
    fun serveBluetooth(socket: BluetoothSocket) {
        val toPrinter = ByteQueue()
        val toApp = ByteQueue()
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = toPrinter.output.write(b)
            override fun write(b: ByteArray, off: Int, len: Int) = toPrinter.output.write(b, off, len)
            override fun flush() = Unit
            override fun close() = Unit
        })
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", toApp.input)
        thread(isDaemon = true, name = "inner-printer-stand-in") { serve(toPrinter.input, toApp.output) }
    }

    /** Bytes written to [output] are read from [input], from any threads. */
    private class ByteQueue {
        private val bytes = LinkedBlockingQueue<Int>()
        val input = object : InputStream() {
            override fun read(): Int = bytes.take()
            override fun available(): Int = bytes.size
        }
        val output = object : OutputStream() {
            override fun write(b: Int) = bytes.put(b and 0xFF)
        }
    }
}

/**
 * Robolectric hands every connect the same Bluetooth socket, and one closed socket never connects
 * again, where a device opens a new socket each time. This keeps that one socket open across the
 * app's closes, so each connect works as on a device.
 */
@Implements(BluetoothSocket::class)
class ReopenableBluetoothSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun close() = Unit
}

/** Starts a network printer: `port out-dir [ready|paper-out|offline]`. */
fun main(args: Array<String>) {
    val state = PrinterStandIn.State.valueOf(args.getOrElse(2) { "ready" }.uppercase().replace('-', '_'))
    val server = PrinterStandIn(File(args[1]), state).listen(args[0].toInt())
    println("Printer stand-in: ${state.name.lowercase()} on 127.0.0.1:${server.localPort}, receipts in ${args[1]}")
    Thread.currentThread().join()
}
