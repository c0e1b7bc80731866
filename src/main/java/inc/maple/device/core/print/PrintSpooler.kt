package inc.maple.device.core.print

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serializes print jobs onto one worker and reports what happened to each one.
 *
 * Render, write, and the status query all happen off the caller's thread.
 */
class PrintSpooler(
    private val clock: () -> Long = System::currentTimeMillis,
    private val printer: () -> Pair<PrinterDriver, ReceiptRenderer>,
) {
    /** Called from the spooler's worker thread, never the caller's. */
    interface Listener {
        /**
         * The bytes left the device. [confirmed] is whether the printer also
         * said so.
         */
        fun onPrinted(confirmed: Boolean)

        fun onFailed(error: String, status: PrinterStatus)

        /** The job was accepted but discarded before rendering, because pending jobs were cancelled. */
        fun onDropped() {}
    }

    /**
     * There is one worker, so jobs print in submission order and a status poll never overlaps a
     * print.
     */
    private val queue = Executors.newSingleThreadExecutor()
    private val pending = AtomicInteger()

    /**
     * When the spooler last did anything: a printed receipt, a failure, or an
     * idle status check. The idle check is spaced against this, not against the
     * last print.
     */
    @Volatile
    private var lastContact = clock()

    /**
     * Bumped by [cancelPending]. A job submitted before that is then recognised
     * by its stale generation, and refused rather than printed.
     */
    private val generation = AtomicInteger()

    /**
     * Queues [document] for printing on the worker and tells [listener] how it went.
     */
    fun submit(document: PrintDocument, listener: Listener) {
        // Counted before queuing, so checkIdle holds off from the moment of submission, not from
        // when the job starts.
        pending.incrementAndGet()
        // The generation is captured now and compared when the job runs. A cancel in between makes
        // this job stale.
        val accepted = generation.get()
        queue.execute {
            // A dropped job does not touch lastContact, because the printer was not used.
            if (generation.get() != accepted) {
                // Pending jobs were cancelled after this one was accepted.
                Log.i(TAG, "Dropped job ${document.jobId}; the pairing changed")
                pending.decrementAndGet()
                listener.onDropped()
                return@execute
            }
            try {
                // The printer is resolved per job, so each job uses whatever pair is current when
                // it runs.
                val (driver, renderer) = printer()
                when (val status = driver.print(renderer.render(document))) {
                    PrinterStatus.READY -> {
                        Log.i(TAG, "Printed job ${document.jobId}; the printer confirmed")
                        listener.onPrinted(confirmed = true)
                    }
                    PrinterStatus.UNKNOWN -> {
                        // Distinct from confirmed.
                        Log.w(TAG, "Sent job ${document.jobId}; the printer did not confirm")
                        listener.onPrinted(confirmed = false)
                    }
                    PrinterStatus.PAPER_OUT, PrinterStatus.ERROR -> {
                        val message = if (status == PrinterStatus.PAPER_OUT) "The printer is out of paper" else "The printer reported an error"
                        Log.e(TAG, "Job ${document.jobId} failed: $message")
                        listener.onFailed(message, status)
                    }
                }
            } catch (e: PrintException) {
                Log.e(TAG, "Job ${document.jobId} failed", e)
                val message = e.message ?: "Printing failed"
                listener.onFailed(message, e.status)
            } catch (e: RuntimeException) {
                Log.e(TAG, "Job ${document.jobId} failed", e)
                val message = e.message ?: "Printing failed"
                listener.onFailed(message, PrinterStatus.ERROR)
            } finally {
                // Runs on success and on failure alike. pending drops only after the listener has
                // returned.
                lastContact = clock()
                pending.decrementAndGet()
            }
        }
    }

    /**
     * Reads the printer's status on the worker, but only when no job is pending
     * and nothing has used the printer for [minIntervalMillis].
     *
     * Returns the poll's future, or null when it did not go ahead. A null return
     * does not mean "the printer is off"; it means "I was not allowed to ask".
     */
    fun checkIdle(minIntervalMillis: Long, onStatus: (PrinterStatus) -> Unit): Future<*>? {
        if (pending.get() > 0 || clock() - lastContact < minIntervalMillis) return null
        // Stamped before the poll runs, so a second call within the interval returns null even
        // while this poll is still queued.
        lastContact = clock()
        return queue.submit {
            try {
                // onStatus runs on the worker. A RuntimeException it throws is logged below like a
                // failed query.
                onStatus(printer().first.status())
            } catch (e: RuntimeException) {
                // The printer may simply be off.
                Log.w(TAG, "Idle status check failed", e)
            } finally {
                lastContact = clock()
            }
        }
    }

    /** Makes every job submitted so far and not yet started be dropped instead of printed. */
    fun cancelPending() {
        // A job that is already running is not stopped. Only jobs that have not yet started see
        // the new generation.
        generation.incrementAndGet()
    }

    fun shutdown() {
        // Jobs already queued still run, and each still checks its generation.
        queue.shutdown()
    }

    private companion object {
        const val TAG = "PrintSpooler"
    }
}
