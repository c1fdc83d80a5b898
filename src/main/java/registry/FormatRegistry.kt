/*
 * Shared, immutable lookup of format handlers; a key outside 0 to 2 finds nothing, and the
 * conversion then replies null.
 */
package registry

import android.graphics.Bitmap
import formats.FormatHandler

object FormatRegistry {
    /** Handlers by the caller's format key: 0 JPEG, 1 PNG, 2 WEBP. */
    val handlers: Map<Int, FormatHandler> = mapOf(
        0 to FormatHandler(Bitmap.CompressFormat.JPEG),
        1 to FormatHandler(Bitmap.CompressFormat.PNG),
        2 to FormatHandler(Bitmap.CompressFormat.WEBP)
    )
}
