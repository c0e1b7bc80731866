/*
 * Turns a versioned JSON receipt description into an immutable list of typed lines; `of` builds
 * one directly instead. `parse(String)` only turns JSON syntax errors into
 * InvalidDocumentException and hands the object to `parse(JSONObject)`. That overload checks the
 * version and line count, then maps each entry through parseLine with one shared clipping closure
 * that enforces per-line and whole-document character budgets. A missing key, wrong type, unknown
 * type, align or size string, or out-of-range number makes the whole call throw, so no partial
 * document is returned.
 */
package inc.maple.device.core.print

import org.json.JSONException
import org.json.JSONObject

/**
 * A receipt as a list of typed lines, ready to print.
 *
 * A malformed document fails to parse and is rejected whole.
 */
class PrintDocument private constructor(
    val jobId: String,
    val lines: List<Line>,
) {
    enum class Align { LEFT, CENTER, RIGHT }

    enum class Size { NORMAL, LARGE }

    sealed interface Line

    data class Text(
        val text: String,
        val align: Align,
        val size: Size,
        val bold: Boolean,
    ) : Line

    /** Two values on one line, flushed to the left and right edges. */
    data class Row(
        val left: String,
        val right: String,
        val size: Size,
        val bold: Boolean,
    ) : Line

    /** A line of text laid out in a fixed number of columns. */
    data class Mono(val text: String, val columns: Int) : Line

    object Divider : Line

    data class Feed(val lines: Int) : Line

    class InvalidDocumentException(message: String) : Exception(message)

    companion object {
        const val VERSION = 1
        const val MAX_LINES = 400
        const val MAX_LINE_CHARS = 1_000
        const val MAX_TOTAL_CHARS = 16_000
        const val MAX_FEED_LINES = 10
        const val MAX_MONO_COLUMNS = 64
        const val MIN_MONO_COLUMNS = 8

        /**
         * Skips every check and limit in parse; the lines are stored exactly as given.
         */
        fun of(jobId: String, lines: List<Line>): PrintDocument = PrintDocument(jobId, lines)

        @Throws(InvalidDocumentException::class)
        fun parse(json: String): PrintDocument {
            val root =
                try {
                    JSONObject(json)
                } catch (e: JSONException) {
                    throw InvalidDocumentException("Malformed print document: ${e.message}")
                }
            return parse(root)
        }

        @Throws(InvalidDocumentException::class)
        fun parse(root: JSONObject): PrintDocument {
            try {
                val version = root.getInt("version")
                // The version is checked before any other field, so a document of another version
                // is refused even if the rest would parse.
                if (version != VERSION) {
                    throw InvalidDocumentException("Unsupported print document version $version")
                }
                val jobId = root.getString("job_id")
                val rawLines = root.getJSONArray("lines")
                // The count is checked before any entry is parsed, so an oversized array costs no
                // per-line work.
                if (rawLines.length() > MAX_LINES) {
                    throw InvalidDocumentException("Print document has ${rawLines.length()} lines")
                }

                // Caps each line and the whole document's text; excess is cut off.
                var remaining = MAX_TOTAL_CHARS
                // Each call keeps at most the smaller of 1,000 and the remaining budget. For
                // example, a 1,500-char text keeps 1,000 and leaves 15,000; once the budget
                // reaches 0, later strings become empty but their lines are kept.
                val clip = { value: String ->
                    val kept = value.take(minOf(MAX_LINE_CHARS, remaining))
                    remaining -= kept.length
                    kept
                }

                // Entries are parsed in array order, so earlier lines take the budget first; in a
                // Row, left is clipped before right.
                val lines = (0 until rawLines.length()).map { i -> parseLine(rawLines.getJSONObject(i), clip) }
                return PrintDocument(jobId, lines)
            } catch (e: JSONException) {
                // This also catches missing or mistyped keys inside parseLine, while
                // InvalidDocumentException is not a JSONException and passes straight through.
                throw InvalidDocumentException("Malformed print document: ${e.message}")
            }
        }

        @Throws(InvalidDocumentException::class, JSONException::class)
        private fun parseLine(line: JSONObject, clip: (String) -> String): Line =
            when (val type = line.getString("type")) {
                "text" -> Text(
                    text = clip(line.getString("text")),
                    align = parseAlign(line.getString("align")),
                    size = parseSize(line.getString("size")),
                    bold = line.getBoolean("bold"),
                )
                "row" -> Row(
                    left = clip(line.getString("left")),
                    right = clip(line.getString("right")),
                    size = parseSize(line.getString("size")),
                    bold = line.getBoolean("bold"),
                )
                "mono" -> {
                    val columns = line.getInt("columns")
                    // The bounds are inclusive: 8 and 64 pass, 7 and 65 throw.
                    if (columns !in MIN_MONO_COLUMNS..MAX_MONO_COLUMNS) {
                        throw InvalidDocumentException("Mono line of $columns columns is out of range")
                    }
                    // The text is clipped by the shared budget but not checked against the column
                    // count.
                    Mono(clip(line.getString("text")), columns)
                }
                "divider" -> Divider
                "feed" -> {
                    val count = line.getInt("lines")
                    // Zero is accepted, giving a feed that advances no lines.
                    if (count !in 0..MAX_FEED_LINES) {
                        throw InvalidDocumentException("Feed of $count lines is out of range")
                    }
                    Feed(count)
                }
                else -> throw InvalidDocumentException("Unknown line type $type")
            }

        @Throws(InvalidDocumentException::class)
        private fun parseAlign(value: String): Align =
            when (value) {
                "left" -> Align.LEFT
                "center" -> Align.CENTER
                "right" -> Align.RIGHT
                else -> throw InvalidDocumentException("Unknown align $value")
            }

        @Throws(InvalidDocumentException::class)
        private fun parseSize(value: String): Size =
            when (value) {
                "normal" -> Size.NORMAL
                "large" -> Size.LARGE
                else -> throw InvalidDocumentException("Unknown size $value")
            }
    }
}
