/*
 * Unit-tests the print pipeline apart from the app: PrintDocument parsing limits, Raster
 * thresholding, EscPos framing and status decoding, queryStatus over a socket, and PrintSpooler
 * ordering, cancelling and idle checks. Driver and Outcomes let a test hold the spooler's worker
 * inside its first print and then see each job's single callback.
 */
package inc.maple.device.core

import inc.maple.device.core.print.EscPos
import inc.maple.device.core.print.PrintDocument
import inc.maple.device.core.print.PrintException
import inc.maple.device.core.print.PrintSpooler
import inc.maple.device.core.print.PrinterDriver
import inc.maple.device.core.print.PrinterStatus
import inc.maple.device.core.print.Raster
import inc.maple.device.core.print.ReceiptRenderer
import inc.maple.device.core.print.queryStatus
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PrinterStandIn

@RunWith(RobolectricTestRunner::class)
class PrintRulesTest {
    /**
     * Wraps raw JSON line objects in a version-1 document; callers pass lines that are already
     * encoded.
     */
    private fun doc(vararg lines: String) = """{"version":1,"job_id":"j","lines":[${lines.joinToString()}]}"""
    /**
     * The value goes in without escaping, so it must not contain quotes.
     */
    private fun text(value: String) = """{"type":"text","text":"$value","align":"left","size":"normal","bold":false}"""

    @Test
    fun parseRejectsBadDocumentsWhole() {
        // Each bad input must fail the whole parse with exactly this message.
        fun rejects(message: String, json: String) = assertEquals(
            message, assertThrows(PrintDocument.InvalidDocumentException::class.java) { PrintDocument.parse(json) }.message,
        )
        rejects("Unsupported print document version 2", """{"version":2}""")
        rejects("Print document has 401 lines", doc(*Array(401) { """{"type":"divider"}""" }))
        // Align values are case-sensitive, so Left is refused.
        rejects("Unknown align Left", doc("""{"type":"text","text":"a","align":"Left","size":"normal","bold":false}"""))
        rejects("Unknown size huge", doc("""{"type":"row","left":"a","right":"b","size":"huge","bold":false}"""))
        rejects("Mono line of 7 columns is out of range", doc("""{"type":"mono","text":"a","columns":7}"""))
        rejects("Feed of 11 lines is out of range", doc("""{"type":"feed","lines":11}"""))
        rejects("Unknown line type image", doc("""{"type":"image"}"""))
        assertTrue(assertThrows(PrintDocument.InvalidDocumentException::class.java) { PrintDocument.parse(doc("3")) }
            .message!!.startsWith("Malformed print document"))
        // The limits are inclusive at these edges: 64 columns and a feed of 0 lines parse, while 7
        // columns and 11 lines were refused above.
        assertEquals(
            listOf(PrintDocument.Mono("a", 64), PrintDocument.Feed(0)),
            PrintDocument.parse(doc("""{"type":"mono","text":"a","columns":64}""", """{"type":"feed","lines":0}""")).lines,
        )
    }

    @Test
    fun parseClipsLinesAndTheWholeDocument() {
        val long = "x".repeat(1_500)
        val lines = PrintDocument.parse(doc(*Array(20) { text(long) })).lines.map { (it as PrintDocument.Text).text.length }
        // Each text is clipped to 1,000 characters, and the document shares one allowance: 16
        // lines of 1,000 use all of it, so the last 4 come out empty instead of failing.
        assertEquals(List(16) { 1_000 } + List(4) { 0 }, lines)

        // After 15 clipped lines only 1,000 characters remain. The row's left side takes all of
        // them and its right side gets none, while size and bold are kept.
        val row = PrintDocument.parse(doc(*Array(15) { text(long) }, """{"type":"row","left":"$long","right":"yy","size":"large","bold":true}""")).lines.last()
        assertEquals(PrintDocument.Row("x".repeat(1_000), "", PrintDocument.Size.LARGE, true), row)
    }

    @Test
    fun rasterInksOnlyOpaqueDarkPixels() {
        // Per pixel: alpha 0x80 stays blank but 0x81 inks, and grey 0x80 stays blank but 0x7F
        // inks. Pure red counts as dark, while white and fully transparent pixels stay blank.
        val pixels = intArrayOf(0xFF000000.toInt(), 0x80000000.toInt(), 0x81000000.toInt(), 0xFF808080.toInt(), 0xFF7F7F7F.toInt(), 0xFFFF0000.toInt(), 0xFFFFFFFF.toInt(), 0, 0xFF000000.toInt(), 0)
        val raster = Raster.fromArgb(10, 1, pixels)
        assertEquals(listOf(true, false, true, false, true, true, false, false, true, false), (0 until 10).map { raster.isBlack(it, 0) })
        // Bits run most significant first and each row is padded to a whole byte. Inked
        // 1,0,1,0,1,1,0,0 gives 0xAC, and the last two pixels, 1,0, give 0x80.
        assertEquals(listOf(0xAC.toByte(), 0x80.toByte()), raster.bits.toList())
        // The pixel count must equal width times height, so 3 pixels for a 2 by 2 image is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { Raster.fromArgb(2, 2, IntArray(3)) }
    }

    @Test
    fun escPosFramesBandsAndReadsStatus() {
        // 16 dots wide packs into 2 bytes per row, over 300 rows.
        val raster = Raster(16, 300, ByteArray(2 * 300) { 0x55 })
        val image = EscPos.image(raster)
        // The image is sent in bands. The first GS v 0 header gives 2 bytes per row and 0 + 1×256
        // = 256 rows, and 2×256 data bytes follow it.
        assertEquals(listOf(0x1D, 0x76, 0x30, 0, 2, 0, 0, 1), image.take(8).map { it.toInt() and 0xFF })
        val second = 8 + 2 * 256
        // The second band carries the remaining 300 − 256 = 44 rows, and the image ends right
        // after its data.
        assertEquals(listOf(0x1D, 0x76, 0x30, 0, 2, 0, 44, 0), image.slice(second until second + 8).map { it.toInt() and 0xFF })
        assertEquals(second + 8 + 2 * 44, image.size)
        val job = EscPos.job(raster)
        // A job opens with ESC @ and ends with two DLE EOT status requests, n=1 and then n=4.
        assertEquals(listOf(0x1B, 0x40), job.take(2).map { it.toInt() })
        assertEquals(listOf(0x10, 4, 1, 0x10, 4, 4), job.takeLast(6).map { it.toInt() })

        // 0x1A differs from 0x12 only in bit 3 and reads as ERROR. A second byte of 0x72 adds bits
        // 5 and 6 and gives PAPER_OUT, which outranks ERROR. A missing first byte still gives
        // READY when the second is good, and the pair 0x13, 0x92 gives UNKNOWN.
        assertEquals(PrinterStatus.READY, EscPos.status(0x12, 0x12))
        assertEquals(PrinterStatus.ERROR, EscPos.status(0x1A, 0x12))
        assertEquals(PrinterStatus.PAPER_OUT, EscPos.status(0x1A, 0x72))
        assertEquals(PrinterStatus.READY, EscPos.status(null, 0x12))
        assertEquals(PrinterStatus.UNKNOWN, EscPos.status(0x13, 0x92))
        assertEquals(PrinterStatus.UNKNOWN, EscPos.status(null, null))
    }

    @Test
    fun queryStatusAsksThePrinter() {
        // Each call serves one PrinterStandIn in the given state and asks it once over a new
        // socket. OFFLINE comes back as ERROR.
        fun ask(state: PrinterStandIn.State): PrinterStatus {
            val server = PrinterStandIn(File("target/receipts"), state).listen(0)
            return server.use { Socket("127.0.0.1", it.localPort).use { s -> queryStatus(s.getInputStream(), s.getOutputStream()) } }
        }
        assertEquals(PrinterStatus.READY, ask(PrinterStandIn.State.READY))
        assertEquals(PrinterStatus.PAPER_OUT, ask(PrinterStandIn.State.PAPER_OUT))
        assertEquals(PrinterStatus.ERROR, ask(PrinterStandIn.State.OFFLINE))

        // This peer accepts the connection but never answers, so queryStatus must give up after
        // its 200 ms timeout.
        ServerSocket(0).use { silent ->
            Socket("127.0.0.1", silent.localPort).use { s ->
                val peer = silent.accept()
                assertEquals(PrinterStatus.UNKNOWN, queryStatus(s.getInputStream(), s.getOutputStream(), timeoutMillis = 200))
                // The pause lets whatever the query wrote arrive before it is counted. Three bytes
                // is one DLE EOT request.
                Thread.sleep(100)
                // No reply to the first query, so the paper query is never sent.
                assertEquals(3, peer.getInputStream().available())
            }
        }
    }

    /** A driver that answers each job with the next status, or throws it, and records the rasters' heights. */
    private class Driver(vararg answers: Any) : PrinterDriver {
        val answers = ArrayDeque(answers.toList())
        val heights = CopyOnWriteArrayList<Int>()
        /**
         * entered opens when the first print begins. The gate then holds every print until the
         * test opens it once for all, waiting at most 10 seconds.
         */
        val entered = CountDownLatch(1)
        val gate = CountDownLatch(1)
        override fun print(raster: Raster): PrinterStatus {
            entered.countDown()
            gate.await(10, TimeUnit.SECONDS)
            heights += raster.height
            // Answers are used in order. When none is left, removeFirst throws
            // NoSuchElementException.
            return when (val answer = answers.removeFirst()) {
                is PrintException -> throw answer
                else -> answer as PrinterStatus
            }
        }
        override fun status() = PrinterStatus.READY
    }

    /**
     * Records each callback and opens done on the first one; each test expects exactly one
     * callback per job.
     */
    private class Outcomes : PrintSpooler.Listener {
        val seen = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(1)
        override fun onPrinted(confirmed: Boolean) { seen += "printed $confirmed"; done.countDown() }
        override fun onFailed(error: String, status: PrinterStatus) { seen += "failed $status $error"; done.countDown() }
        override fun onDropped() { seen += "dropped"; done.countDown() }
    }

    /**
     * A job whose only line is a feed of the given length, with the id feed-N.
     */
    private fun feed(lines: Int) = PrintDocument.of("feed-$lines", listOf(PrintDocument.Feed(lines)))

    @Test
    fun spoolerPrintsInOrderAndDropsWhatWasCancelled() {
        val driver = Driver(PrinterStatus.READY, PrinterStatus.UNKNOWN, PrinterStatus.PAPER_OUT, PrintException(PrinterStatus.ERROR, "Cable out"))
        val spooler = PrintSpooler { driver to ReceiptRenderer(384) }
        val outcomes = (1..6).map { Outcomes() }
        spooler.submit(feed(1), outcomes[0])
        // Waiting until job 1 is inside print means job 2 is still queued when cancelPending runs,
        // so only job 2 is dropped and jobs 3 to 6 are not.
        assertTrue(driver.entered.await(10, TimeUnit.SECONDS))
        spooler.submit(feed(2), outcomes[1])
        spooler.cancelPending()
        (3..6).forEach { spooler.submit(feed(it), outcomes[it - 1]) }
        driver.gate.countDown()
        outcomes.forEach { assertTrue(it.done.await(10, TimeUnit.SECONDS)) }

        // UNKNOWN still counts as printed, only unconfirmed. PAPER_OUT becomes a failure with a
        // fixed message, and a thrown PrintException keeps its own status and message.
        assertEquals(
            listOf("printed true", "dropped", "printed false", "failed PAPER_OUT The printer is out of paper", "failed ERROR Cable out"),
            outcomes.take(5).map { it.seen.single() },
        )
        // Each feed line comes out 32 dots high, so feeds 1, 3, 4, 5 and 6 give 32 to 192, and
        // feed 2 never reaches the driver.
        assertEquals(listOf(32, 96, 128, 160, 192), driver.heights)
        // Job 6 finds no answer left, so the driver throws, and the spooler reports that as an
        // ERROR failure.
        assertTrue(outcomes[5].seen.single().startsWith("failed ERROR"))
    }

    @Test
    fun spoolerChecksAnIdlePrinterOnlyWhenQuiet() {
        // The spooler reads its time from this clock, so the test moves the clock by hand.
        var now = 0L
        val driver = Driver(PrinterStatus.READY)
        val spooler = PrintSpooler({ now }) { driver to ReceiptRenderer(384) }
        val statuses = CopyOnWriteArrayList<PrinterStatus>()
        now = 999
        // An idle check needs 1,000 ms of quiet. At 999 it is refused with null, and at 1,000 it
        // returns a future that completes after the status has reached the callback.
        assertNull(spooler.checkIdle(1_000) { statuses += it })
        now = 1_000
        spooler.checkIdle(1_000) { statuses += it }!!.get(5, TimeUnit.SECONDS)
        assertEquals(listOf(PrinterStatus.READY), statuses)
        // A second call at the same instant also gets null, so the wait starts over after each
        // check.
        assertNull(spooler.checkIdle(1_000) { statuses += it })

        now = 5_000
        val outcome = Outcomes()
        spooler.submit(feed(1), outcome)
        // While a job sits in the spooler, held at the gate, no idle check is started.
        assertNull(spooler.checkIdle(1_000) { statuses += it })
        driver.gate.countDown()
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS))
        // The sleep lets the spooler record the job's end before the clock moves. Quiet is then
        // counted from 5,000, so 5,999 is too soon and 6,000 is enough.
        Thread.sleep(100)
        now = 5_999
        assertNull(spooler.checkIdle(1_000) { statuses += it })
        now = 6_000
        assertNotNull(spooler.checkIdle(1_000) { statuses += it })
        assertFalse(statuses.isEmpty())
    }
}
