package inc.maple.device.core.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Paints a [PrintDocument] into a bitmap sized for the head, then snaps the
 * result to a [Raster].
 *
 * Wrapping, alignment and right-justified totals come from [StaticLayout]
 * and [TextPaint]. Only monospace lines use columns, and there the column
 * width is measured from the font itself.
 */
class ReceiptRenderer(
    /** Print-head width in dots: 384 or 576. */
    val widthDots: Int,
) {
    init {
        require(widthDots == 384 || widthDots == 576) {
            "Unsupported print width $widthDots"
        }
    }

    /**
     * Renders [document] to a black-and-white [Raster] the printer can take
     * verbatim. The bitmap is recycled before returning.
     */
    fun render(document: PrintDocument): Raster {
        val bitmap = renderBitmap(document)
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return Raster.fromArgb(bitmap.width, bitmap.height, pixels)
        } finally {
            // Recycling in finally frees the pixel memory even when fromArgb throws.
            bitmap.recycle()
        }
    }

    /** Paints [document] to a bitmap exactly as the printer will see it. */
    fun renderBitmap(document: PrintDocument): Bitmap {
        val blocks = document.lines.map { layout(it) }
        // Bitmap.createBitmap rejects a zero height and Raster requires height > 0, so an empty
        // document still yields one white row.
        val height = max(1, blocks.sumOf { it.height })
        val bitmap = Bitmap.createBitmap(widthDots, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Painting white first makes every pixel opaque, so Raster.fromArgb decides each one by
        // luma alone.
        canvas.drawColor(Color.WHITE)

        var top = 0
        blocks.forEach { block ->
            canvas.save()
            // Each block paints at its own origin; the translate moves it down to the running top
            // offset.
            canvas.translate(0f, top.toFloat())
            block.draw(canvas)
            canvas.restore()
            top += block.height
        }
        return bitmap
    }

    /**
     * A laid-out line: a block knows its own height and paints itself at the
     * canvas origin.
     */
    private interface Block {
        val height: Int
        fun draw(canvas: Canvas)
    }

    /** Builds the block for one line. No painting happens here. */
    private fun layout(line: PrintDocument.Line): Block = when (line) {
        is PrintDocument.Text -> {
            val layout = wrap(
                line.text,
                paint(line.size, line.bold),
                widthDots,
                alignmentOf(line.align),
            )
            object : Block {
                override val height = layout.height + LINE_GAP_PX
                override fun draw(canvas: Canvas) = layout.draw(canvas)
            }
        }

        is PrintDocument.Row -> {
            val paint = paint(line.size, line.bold)

            // The right side is laid out first: its natural width, capped at
            // half the head, decides the left side's wrap width below.
            val rightWidth = min(
                widthDots / 2,
                ceil(paint.measureText(line.right)).toInt(),
            )
            val right = wrap(
                line.right,
                paint,
                max(1, rightWidth),
                Layout.Alignment.ALIGN_OPPOSITE,
            )
            val left = wrap(
                line.left,
                paint,
                max(1, widthDots - rightWidth - ROW_GAP_PX),
                Layout.Alignment.ALIGN_NORMAL,
            )
            object : Block {
                // The taller column sets the row height, so wrapped text on either side is never
                // overlapped by the next block.
                override val height = max(left.height, right.height) + LINE_GAP_PX
                override fun draw(canvas: Canvas) {
                    left.draw(canvas)
                    canvas.save()
                    // Shifts the right layout so its box ends at the head's right edge;
                    // ALIGN_OPPOSITE then pushes the text against that edge.
                    canvas.translate((widthDots - rightWidth).toFloat(), 0f)
                    right.draw(canvas)
                    canvas.restore()
                }
            }
        }

        is PrintDocument.Mono -> {
            val paint = monoPaint(line.columns)
            val metrics = paint.fontMetricsInt
            // Ascent is negative, so this is the full glyph height. Mono lines get no LINE_GAP_PX.
            val lineHeight = metrics.descent - metrics.ascent
            object : Block {
                // The clip keeps text that does not fit inside this line's box.
                override val height = lineHeight
                override fun draw(canvas: Canvas) {
                    canvas.save()
                    canvas.clipRect(0, 0, widthDots, lineHeight)
                    // Putting the baseline at -ascent places the top of the ascent at y = 0.
                    canvas.drawText(line.text, 0f, (-metrics.ascent).toFloat(), paint)
                    canvas.restore()
                }
            }
        }

        PrintDocument.Divider -> object : Block {
            override val height = DIVIDER_BLOCK_PX
            override fun draw(canvas: Canvas) {
                val paint = Paint().apply { color = Color.BLACK }
                // Centres the rule within the block.
                val top = (DIVIDER_BLOCK_PX - DIVIDER_STROKE_PX) / 2f
                canvas.drawRect(
                    0f,
                    top,
                    widthDots.toFloat(),
                    top + DIVIDER_STROKE_PX,
                    paint,
                )
            }
        }

        is PrintDocument.Feed -> object : Block {
            override val height = line.lines * FEED_LINE_PX
            override fun draw(canvas: Canvas) = Unit // blank paper
        }
    }

    /**
     * A monospace paint that fits [columns] advance widths across the head.
     *
     * The column width is measured from the font's own advance rather than
     * assumed.
     */
    private fun monoPaint(columns: Int): TextPaint {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.MONOSPACE
            textSize = 100f
        }
        val advance = paint.measureText("M")
        // Size 100 is only a probe: the advance scales linearly with text size, so this size gives
        // exactly widthDots / columns per glyph. For 576 dots and 48 columns, a 60 px probe
        // advance gives 12 * 100 / 60 = 20.
        paint.textSize = widthDots.toFloat() / columns * 100f / advance
        return paint
    }

    companion object {
        const val NORMAL_TEXT_PX = 24f
        const val LARGE_TEXT_PX = 44f

        /** Gutter between a left and a right column. */
        const val ROW_GAP_PX = 16

        /** Leading under each line. */
        const val LINE_GAP_PX = 4

        /** Vertical pitch of a blank feed line, independent of the font. */
        const val FEED_LINE_PX = 32

        /** Total block height reserved for a divider, above and below its rule. */
        const val DIVIDER_BLOCK_PX = 18

        /** Thickness of a divider rule. */
        const val DIVIDER_STROKE_PX = 2

        private fun paint(size: PrintDocument.Size, bold: Boolean) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (size == PrintDocument.Size.LARGE) LARGE_TEXT_PX else NORMAL_TEXT_PX
            typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

        /** Wraps [text] to [width] with the given alignment. */
        private fun wrap(
            text: String,
            paint: TextPaint,
            width: Int,
            align: Layout.Alignment,
        ): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(align)
            .build()

        private fun alignmentOf(align: PrintDocument.Align): Layout.Alignment = when (align) {
            PrintDocument.Align.LEFT -> Layout.Alignment.ALIGN_NORMAL
            PrintDocument.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
            PrintDocument.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        }
    }
}
