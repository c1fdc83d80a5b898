/*
 * Checks how NotificationParams reads a Bundle of strings: keys in the gcm.n. form fall back to
 * the gcm.notification. form, typed getters give null or false on bad input, and array settings
 * need enough valid entries.
 */
package app.notification

import android.graphics.Color
import android.os.Bundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationParamsTest {
    private fun bundle(vararg entries: Pair<String, String>) =
        Bundle().apply { entries.forEach { putString(it.first, it.second) } }

    private fun params(vararg entries: Pair<String, String>) = NotificationParams(bundle(*entries))

    @Test
    fun typedValuesFallBackToTheOldKeyForm() {
        val params = params(
            "gcm.n.title" to "Hi", "gcm.notification.title" to "old", "gcm.notification.sticky" to "TRUE",
            "gcm.n.count" to "7", "gcm.n.bad" to "x7", "gcm.notification.event_time" to "1700",
            "gcm.n.list" to "[1,2]", "gcm.n.broken" to "[1,"
        )
        // The gcm.n. key wins when both forms are present.
        assertEquals("Hi", params.getValue("gcm.n.title"))
        // Sticky exists only in the old form, and its TRUE still parses as true; a missing key
        // gives false.
        assertTrue(params.getBoolean("gcm.n.sticky"))
        assertFalse(params.getBoolean("gcm.n.missing"))
        assertEquals(7, params.getInteger("gcm.n.count"))
        // x7 is not an integer, so the getter returns null rather than throwing.
        assertNull(params.getInteger("gcm.n.bad"))
        assertEquals(1700L, params.getEventTime())
        assertEquals(2, params.getJsonArray("gcm.n.list")!!.length())
        // Truncated JSON gives null.
        assertNull(params.getJsonArray("gcm.n.broken"))
    }

    @Test
    fun lightSettingsNeedAColourOtherThanBlackAndTwoNumbers() {
        // A colour string plus two numbers becomes the parsed colour followed by the two numbers.
        assertArrayEquals(
            intArrayOf(Color.RED, 100, 200),
            params("gcm.n.light_settings" to "[\"#FF0000\",100,200]").getLightSettings()
        )
        // Black as the colour, or only two entries, gives null.
        assertNull(params("gcm.n.light_settings" to "[\"#000000\",100,200]").getLightSettings())
        assertNull(params("gcm.n.light_settings" to "[\"#FF0000\",100]").getLightSettings())
    }

    @Test
    fun vibrateTimingsNeedTwoEntries() {
        assertArrayEquals(longArrayOf(0, 100), params("gcm.n.vibrate_timings" to "[0,100]").getVibrateTimings())
        // A single timing gives null.
        assertNull(params("gcm.n.vibrate_timings" to "[100]").getVibrateTimings())
    }

    @Test
    fun localizedValuesComeFromTheNamedStringResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        val plain = params("gcm.n.body_loc_key" to "ok")
        // The loc key names a string resource in the given package, here android's ok.
        assertEquals(resources.getString(android.R.string.ok), plain.getLocalized(resources, "android", "gcm.n.body"))
        val withArgs = params("gcm.n.body_loc_key" to "ext_media_missing_title", "gcm.n.body_loc_args" to "[\"Card\"]")
        // Loc args fill the named string's format arguments, so the text starts with Card.
        assertTrue(withArgs.getLocalized(resources, "android", "gcm.n.body")!!.startsWith("Card"))
        // A literal body takes precedence over its loc key.
        assertEquals("lit", params("gcm.n.body" to "lit", "gcm.n.body_loc_key" to "ok").getLocalized(resources, "android", "gcm.n.body"))
        // A name with no matching resource gives null.
        assertNull(params("gcm.n.body_loc_key" to "no_such_name").getLocalized(resources, "android", "gcm.n.body"))
    }

    @Test
    fun extractDataKeepsAnalyticsKeysAndSender() {
        val data = params("google.c.a.e" to "1", "from" to "sender", "gcm.n.title" to "t", "custom" to "v").extractData()
        // Only the analytics key and the sender survive; the notification and custom keys are
        // dropped.
        assertEquals(setOf("google.c.a.e", "from"), data.keySet())
        assertTrue(NotificationParams.hasEventFlag(bundle("gcm.notification.e" to "1")))
        // The flag is seen for gcm.notification.e set to 1, but not for gcm.n.e set to true.
        assertFalse(NotificationParams.hasEventFlag(bundle("gcm.n.e" to "true")))
        // The prefix is removed from notification keys, and other keys pass through unchanged.
        assertEquals("title", NotificationParams.stripPrefix("gcm.n.title"))
        assertEquals("from", NotificationParams.stripPrefix("from"))
    }
}
