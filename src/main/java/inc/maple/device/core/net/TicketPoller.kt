package inc.maple.device.core.net

import android.util.Log
import inc.maple.device.core.print.PrintDocument
import inc.maple.device.core.print.PrintSpooler
import inc.maple.device.core.print.PrinterStatus
import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Claims pending print jobs from the API, submits them to the spooler and
 * reports each result back. Polls every few seconds, slower while the push
 * channel is connected, and backs off after a failed claim.
 *
 * A job is remembered as printed before it is reported, so a lost report
 * does not print it twice.
 */
class TicketPoller(
    private val api: DeviceApi,
    private val submit: (PrintDocument, PrintSpooler.Listener) -> Unit,
    private val printedJobs: PrintedJobs,
    private val onFinished: (jobId: String, error: String?, status: PrinterStatus?) -> Unit,
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
) {

    // Only scheduler threads touch these, so the future is never raced.
    private var nextPoll: ScheduledFuture<*>? = null
    // Set from outside the scheduler thread, read when each claim is scheduled.
    @Volatile private var pushConnected = false
    // Accessed from the scheduler and spool threads — synchronize.
    private val inFlightJobIds = Collections.synchronizedSet(HashSet<String>())

    fun start() {
        scheduler.execute { schedulePoll(POLL_SECONDS) }
    }

    /** Claims now instead of waiting out the timer. */
    fun pollNow() {
        if (scheduler.isShutdown) return
        scheduler.execute {
            // poll() schedules its own successor, so the pending timer is cancelled to keep two
            // polls from running.
            nextPoll?.cancel(false)
            poll()
        }
    }

    /** The push channel came or went; the next claim retimes to match. */
    fun setPushConnected(connected: Boolean) {
        pushConnected = connected
        // Claims at once so the next delay is picked with the new push state.
        pollNow()
    }

    fun stop() {
        scheduler.shutdownNow()
    }

    private fun schedulePoll(delaySeconds: Long) {
        if (scheduler.isShutdown) return
        nextPoll = scheduler.schedule({ poll() }, delaySeconds, TimeUnit.SECONDS)
    }

    private fun poll() {
        // The next claim comes after 3 s without push, 60 s with push, and 30 s after any failure.
        val delay = if (claim()) {
            // Poll slowly while the push channel is connected.
            if (pushConnected) PUSH_CONNECTED_POLL_SECONDS else POLL_SECONDS
        } else {
            BACKOFF_SECONDS
        }
        schedulePoll(delay)
    }

    /** One round-trip; false on any failure that asks for a longer backoff. */
    internal fun claim(): Boolean {
        return try {
            val response = api.claim()
            if (response.status != 200) {
                Log.w(TAG, "Claim returned ${response.status}")
                return false
            }
            // A malformed job throws JSONException. That skips the jobs after it and backs off the
            // whole claim, although earlier jobs were already handled.
            val jobs = JSONObject(response.body).getJSONArray("jobs")
            for (i in 0 until jobs.length()) {
                handle(jobs.getJSONObject(i))
            }
            true
        } catch (e: IOException) {
            Log.w(TAG, "Claim failed", e)
            false
        } catch (e: JSONException) {
            Log.w(TAG, "Claim failed", e)
            false
        }
    }

    private fun handle(job: JSONObject) {
        val jobId = job.getString("id")

        // Already printed but not reported (e.g. ack lost): report only.
        if (printedJobs.contains(jobId)) {
            report(jobId, null)
            return
        }
        // A job claimed again while it is still spooling is skipped.
        if (!inFlightJobIds.add(jobId)) return

        val document = try {
            // A missing or non-object document parses as an empty one and is rejected below.
            PrintDocument.parse(job.optJSONObject("document") ?: JSONObject())
        } catch (e: PrintDocument.InvalidDocumentException) {
            // This app cannot print the document; report it as failed.
            Log.e(TAG, "Rejected ticket $jobId", e)
            // The job is finished here, so a later claim of it is not blocked as in flight.
            inFlightJobIds.remove(jobId)
            val error = "This app cannot print the ticket: ${e.message}"
            report(jobId, error)
            // There is no printer status, since the printer was never used.
            onFinished(jobId, error, null)
            return
        }

        submit(
            document,
            object : PrintSpooler.Listener {
                override fun onPrinted(confirmed: Boolean) {
                    // Remember before reporting: a failed report must not
                    // re-print.
                    try {
                        // A failure here is only logged, and the job is still reported as printed.
                        printedJobs.add(jobId)
                    } catch (e: IOException) {
                        Log.w(TAG, "Could not remember printed job $jobId", e)
                    }
                    // The job is removed only after printedJobs.add, so a claim in between finds
                    // it in one set or the other.
                    inFlightJobIds.remove(jobId)
                    reportLater(jobId, null)
                    onFinished(
                        jobId,
                        null,
                        if (confirmed) PrinterStatus.READY else PrinterStatus.UNKNOWN,
                    )
                }

                override fun onFailed(error: String, status: PrinterStatus) {
                    // Failed jobs are not remembered, so they print again if they are claimed
                    // again.
                    inFlightJobIds.remove(jobId)
                    reportLater(jobId, error)
                    onFinished(jobId, error, status)
                }
            },
        )
    }

    // Reports from the scheduler thread instead of the spool callback's thread.
    private fun reportLater(jobId: String, error: String?) {
        // Once the poller is stopped, reports are dropped.
        if (!scheduler.isShutdown) scheduler.execute { report(jobId, error) }
    }

    private fun report(jobId: String, error: String?) {
        try {
            val body = JSONObject()
            if (error == null) {
                body.put("status", "printed")
            } else {
                body.put("status", "failed")
                // Errors longer than 500 characters are cut to that length.
                body.put("error", error.take(MAX_ERROR_LENGTH))
            }
            val response = api.report(jobId, body.toString())
            if (response.status != 200) {
                // A failed report is only logged and not retried here. A printed job is reported
                // again when a later claim returns it.
                Log.w(TAG, "Report for $jobId returned ${response.status}")
            }
        } catch (e: IOException) {
            Log.w(TAG, "Report for $jobId failed", e)
        }
    }

    companion object {
        private const val TAG = "TicketPoller"
        const val POLL_SECONDS = 3L
        const val PUSH_CONNECTED_POLL_SECONDS = 60L
        const val BACKOFF_SECONDS = 30L
        const val MAX_ERROR_LENGTH = 500
    }
}
