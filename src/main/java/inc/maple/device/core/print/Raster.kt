package inc.maple.device.core.print

/**
 * A monochrome bitmap ready for a printer: 1 bit per pixel, most significant
 * bit first, each row padded to a whole byte.
 */
class Raster(
    val width: Int,
    val height: Int,
    val bits: ByteArray,
) {

    init {
        require(width > 0 && height > 0) { "Raster must not be empty" }
        // bytesPerRow is a getter computed from width, so it is usable here. Width 10 and height 3
        // need 2 * 3 = 6 bytes.
        require(bits.size == bytesPerRow * height) { "Raster data does not match its size" }
    }

    /** Bytes per row: the width rounded up to whole bytes. */
    val bytesPerRow: Int
        get() = (width + 7) / 8

    /** Whether the pixel at [x], [y] is black, i.e. burns paper. */
    fun isBlack(x: Int, y: Int): Boolean {
        val byte = bits[y * bytesPerRow + x / 8].toInt()
        // Bit 7 is the leftmost pixel. For x = 10, this reads mask 0x20 of the row's second byte.
        return byte and (0x80 shr (x % 8)) != 0
    }

    companion object {
        private const val THRESHOLD = 128

        /**
         * Converts an ARGB_8888 pixel array (what a rendered canvas yields)
         * into a print raster: pixels that are both opaque and dark enough
         * become black, everything else stays blank.
         */
        fun fromArgb(width: Int, height: Int, pixels: IntArray): Raster {
            require(pixels.size == width * height) { "Pixel count does not match the size" }
            val bytesPerRow = (width + 7) / 8
            val bits = ByteArray(bytesPerRow * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val argb = pixels[y * width + x]
                    val alpha = (argb ushr 24) and 0xFF
                    // The weights sum to 1000, so luma stays within 0..255. Pure red gives 255 *
                    // 299 / 1000 = 76, which prints black.
                    val luma = (
                            ((argb shr 16) and 0xFF) * 299 +
                                    ((argb shr 8) and 0xFF) * 587 +
                                    (argb and 0xFF) * 114
                            ) / 1000
                    // Both tests are strict: alpha must exceed 128 and luma must be below 128. A
                    // pixel at exactly 128 on either test stays blank.
                    if (alpha <= THRESHOLD || luma >= THRESHOLD) continue

                    val index = y * bytesPerRow + x / 8
                    bits[index] = (bits[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
            return Raster(width, height, bits)
        }
    }
}
