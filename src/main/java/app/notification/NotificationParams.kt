/*
 * Wraps a copy of a string-valued Bundle and reads typed values out of it: booleans, integers,
 * longs, JSON arrays, light and vibration settings, and strings localized through Android
 * resources. Every reader goes through getValue, which falls back from a "gcm.n." key to the same
 * key with the "gcm.notification." prefix when the short form is absent. Parse failures are logged
 * and returned as null, so callers treat null as "use the default". extractData returns a separate
 * copy keeping only the "google.c.a." entries and "from".
 */
package app.notification

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import java.util.MissingFormatArgumentException

class NotificationParams(bundle: Bundle?) {

    private val data: Bundle

    /**
     * A null bundle is rejected at once, and the copy keeps later changes to the caller's Bundle
     * out of data.
     */
    init {
        if (bundle == null) {
            throw NullPointerException("data")
        }
        data = Bundle(bundle)
    }

    companion object {
        /**
         * Example: "gcm.n.title" becomes "title", while keys without the prefix come back
         * unchanged; here it only shortens keys in log messages.
         */
        fun stripPrefix(key: String): String {
            if (key.startsWith("gcm.n.")) {
                return key.substring("gcm.n.".length)
            }
            return key
        }

        fun hasEventFlag(bundle: Bundle): Boolean {
            // Reads the given bundle directly, so both prefix forms are checked by hand, and only
            // the exact string "1" counts.
            return "1" == bundle.getString("gcm.n.e") ||
                    "1" == bundle.getString("gcm.notification.e")
        }
    }

    fun getBoolean(key: String): Boolean {
        val value = getValue(key)
        // True for "1" or "true" in any letter case; null, empty or any other text gives false.
        return "1" == value || java.lang.Boolean.parseBoolean(value)
    }

    fun getInteger(key: String): Int? {
        val integerValue = getValue(key)
        if (!TextUtils.isEmpty(integerValue)) {
            try {
                // The !! holds because isEmpty has already ruled out null; text outside the Int
                // range or with spaces throws and ends in null.
                return Integer.parseInt(integerValue!!)
            } catch (e: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix(key) + "(" + integerValue + ") into an int")
            }
        }
        return null
    }

    fun getJsonArray(key: String): JSONArray? {
        val jsonArrayString = getValue(key)
        if (!TextUtils.isEmpty(jsonArrayString)) {
            try {
                return JSONArray(jsonArrayString)
            } catch (e: JSONException) {
                Log.w("NotificationParams", "Malformed JSON for key " + stripPrefix(key) + ": " + jsonArrayString + ", falling back to default")
                return null
            }
        }
        return null
    }

    fun getLightSettings(): IntArray? {
        // Expects exactly three entries: a color string, then two integers; for example
        // ["#FF0000", 100, 200] gives the red ARGB value, 100 and 200.
        val lightSettings = getJsonArray("gcm.n.light_settings") ?: return null
        val lightSettingsValues = IntArray(3)
        try {
            if (lightSettings.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            }
            // parseColor throws IllegalArgumentException for unrecognized color text, which lands
            // in the same catch as the explicit black rejection.
            val color = Color.parseColor(lightSettings.optString(0))
            if (color == Color.BLACK) {
                throw IllegalArgumentException("Transparent color is invalid")
            }
            lightSettingsValues[0] = color
            // optInt gives 0 for a non-numeric entry instead of throwing.
            lightSettingsValues[1] = lightSettings.optInt(1)
            lightSettingsValues[2] = lightSettings.optInt(2)
        } catch (e: JSONException) {
            Log.w("NotificationParams", "LightSettings is invalid: $lightSettings. Skipping setting LightSettings")
            return null
        } catch (e: IllegalArgumentException) {
            Log.w("NotificationParams", "LightSettings is invalid: $lightSettings. ${e.message}. Skipping setting LightSettings")
            return null
        }
        return lightSettingsValues
    }

    fun getLocArgs(key: String): Array<String?>? {
        val jsonArray = getJsonArray("${key}_loc_args") ?: return null
        val count = jsonArray.length()
        val locArgs = arrayOfNulls<String>(count)
        for (i in 0 until count) {
            locArgs[i] = jsonArray.optString(i)
        }
        return locArgs
    }

    fun getLocKey(key: String): String? = getValue("${key}_loc_key")

    fun getEventTime(): Long? {
        val eventTimeStr = getValue("gcm.n.event_time")
        if (!TextUtils.isEmpty(eventTimeStr)) {
            try {
                return eventTimeStr!!.toLong()
            } catch (e: NumberFormatException) {
                Log.w("NotificationParams", "Couldn't parse value of " + stripPrefix("gcm.n.event_time") + "(" + eventTimeStr + ") into a long")
            }
        }
        return null
    }

    // Returns the literal value, or else the string resource named by the "_loc_key" entry.
    fun getLocalized(resources: Resources, packageName: String, key: String): String? {
        // A literal value under key wins; the "_loc_key" resource is only consulted when that
        // value is null or empty.
        var localeValue = getValue(key)
        if (!TextUtils.isEmpty(localeValue)) {
            return localeValue
        }
        val localeKeyValue = getLocKey(key)
        if (TextUtils.isEmpty(localeKeyValue)) {
            return null
        }
        // getIdentifier returns 0 when no string resource has that name, which is treated as not
        // found.
        val resId = resources.getIdentifier(localeKeyValue, "string", packageName)
        if (resId == 0) {
            Log.w("NotificationParams", "${stripPrefix("${key}_loc_key")} resource not found: $key Default value will be used.")
            return null
        }

        val localeArgs = getLocArgs(key)
        if (localeArgs == null) {
            localeValue = resources.getString(resId)
        } else {
            try {
                // The arguments are spread as format arguments; if the resource format refers to
                // more arguments than the array holds, MissingFormatArgumentException is thrown
                // and null is returned.
                localeValue = resources.getString(resId, *localeArgs)
            } catch (e: MissingFormatArgumentException) {
                Log.w("NotificationParams", "Missing format argument for ${stripPrefix(key)}: ${localeArgs.contentToString()} Default value will be used.", e)
                return null
            }
        }
        return localeValue
    }

    // Falls back to the "gcm.notification." form of a missing "gcm.n." key.
    fun getValue(key: String): String? {
        var keyToUse = key
        // The fallback applies only to "gcm.n." keys whose short form is absent; if neither form
        // exists, getString returns null.
        if (!data.containsKey(keyToUse) && key.startsWith("gcm.n.")) {
            val oldStyleKey = key.replace("gcm.n.", "gcm.notification.")
            if (data.containsKey(oldStyleKey)) {
                keyToUse = oldStyleKey
            }
        }
        return data.getString(keyToUse)
    }

    fun getVibrateTimings(): LongArray? {
        val vibrateTimings = getJsonArray("gcm.n.vibrate_timings") ?: return null
        try {
            // At least two timings are required, so an empty or single-entry array yields null.
            if (vibrateTimings.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            }
            val count = vibrateTimings.length()
            val vibrateTimingsValues = LongArray(count)
            for (i in 0 until count) {
                // optLong gives 0 for a non-numeric entry rather than throwing.
                vibrateTimingsValues[i] = vibrateTimings.optLong(i)
            }
            return vibrateTimingsValues
        } catch (e: JSONException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $vibrateTimings. Skipping setting vibrateTimings.")
            return null
        } catch (e: NumberFormatException) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: $vibrateTimings. Skipping setting vibrateTimings.")
            return null
        }
    }

    fun extractData(): Bundle {
        // Removing from the copy while iterating the original's keys keeps the loop from modifying
        // the set it walks.
        val result = Bundle(data)

        for (key in data.keySet()) {
            // Keep only "google.c.a." keys and "from".
            if (key.startsWith("google.c.a.") || key == "from") {
                continue
            }
            result.remove(key)
        }

        return result
    }
}
