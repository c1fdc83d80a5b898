/*
 * Re-encodes image bytes in one compress format: it decodes with a sample size, shrinks by a
 * whole-number factor, rotates, then compresses, and can splice the source's EXIF block into a
 * JPEG.
 */
package formats

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class FormatHandler(val format: Bitmap.CompressFormat) {
    /**
     * Decodes [data], scales it down toward [minWidth] x [minHeight], rotates it by [rotate]
     * degrees and compresses it into [out]. With [keepExif], a JPEG keeps the source's EXIF.
     */
    fun convert(
        context: Context,
        data: ByteArray,
        out: OutputStream,
        minWidth: Int,
        minHeight: Int,
        quality: Int,
        rotate: Int,
        keepExif: Boolean,
        inSampleSize: Int
    ) {
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, options)
        // The factor comes from the tighter ratio and is never below 1. For example, 640 x 480
        // with minimums of 160 x 120 gives min(4, 4) = 4, and 100 x 50 with 80 x 40 gives 1, so
        // the image is never scaled up.
        val scale = maxOf(1, minOf(decoded.width / minWidth, decoded.height / minHeight))
        val scaled = Bitmap.createScaledBitmap(decoded, decoded.width / scale, decoded.height / scale, true)
        val matrix = Matrix()
        matrix.postRotate(rotate.toFloat())
        // A 90 or 270 degree matrix swaps width and height, so the output size follows the
        // rotation.
        val rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
        if (!keepExif || format != Bitmap.CompressFormat.JPEG) {
            rotated.compress(format, quality, out)
            return
        }
        val encoded = ByteArrayOutputStream()
        rotated.compress(format, quality, encoded)
        val bytes = encoded.toByteArray()
        // The source's APP1 segment goes right after the start-of-image marker.
        out.write(bytes, 0, 2)
        out.write(exifSegment(data))
        out.write(bytes, 2, bytes.size - 2)
    }

    /** The APP1 segment of a JPEG, marker and length included, or nothing when it has none. */
    private fun exifSegment(jpeg: ByteArray): ByteArray {
        var i = 2
        // Walks the segment headers from just past the start marker; each header needs four bytes:
        // 0xFF, the marker and a big-endian length.
        while (i + 4 <= jpeg.size && jpeg[i] == 0xFF.toByte()) {
            val marker = jpeg[i + 1].toInt() and 0xFF
            // The length counts its own two bytes but not the marker, hence i + 2 + length; for
            // example, 0x00 0x10 at offset 4 is a length of 16 and moves i from 2 to 20.
            val length = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
            if (marker == 0xE1) {
                return jpeg.copyOfRange(i, i + 2 + length)
            }
            if (marker == 0xDA) {
                break
            }
            i += 2 + length
        }
        return ByteArray(0)
    }
}
