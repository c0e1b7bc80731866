package inc.maple.device.core.net

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashSet

/**
 * The printed-job ledger.
 *
 * Remembers the ids of jobs already printed so a job delivered again can be
 * recognised before it reaches the printer.
 *
 * Persisted to a file, one id per line, and kept as a rolling window of the
 * most recent [limit] ids.
 */
class PrintedJobs(private val file: File, private val limit: Int = REMEMBERED_JOBS) {
    private val ids = LinkedHashSet<String>()

    init {
        try {
            if (file.exists()) {
                // Only the last limit non-blank lines load, so an over-long file is trimmed in
                // memory, and a repeated id loads once.
                file.readLines().filter { it.isNotBlank() }.takeLast(limit).forEach(ids::add)
            }
        } catch (e: IOException) {
            // An unreadable ledger starts empty.
        }
    }

    @Synchronized
    fun contains(jobId: String): Boolean = jobId in ids

    /**
     * Records a job and saves the ledger; throws if the record cannot be
     * written.
     */
    @Synchronized
    @Throws(IOException::class)
    fun add(jobId: String) {
        // Removing first moves a repeated id to the newest end, so it is evicted last.
        ids.remove(jobId)
        ids.add(jobId)
        // Oldest first: with limit 200, adding a 201st id drops the earliest.
        while (ids.size > limit) ids.remove(ids.first())

        // Write to a sibling and rename, so a crash mid-write cannot leave a
        // truncated ledger.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(tmp).use {
            it.write(ids.joinToString("\n").toByteArray())
            it.fd.sync()
        }
        // By then the id is already in memory, so contains reports it even when saving failed.
        if (!tmp.renameTo(file)) throw IOException("Could not save printed job ids")
    }

    /** Forgets everything and deletes the file. */
    @Synchronized
    fun clear() {
        ids.clear()
        // The result of delete is ignored; a file that could not be deleted is read again on the
        // next load.
        file.delete()
    }

    companion object {
        // Default number of job ids remembered.
        const val REMEMBERED_JOBS = 200
    }
}
