/*
 * Process-wide flag that stays false until a caller sets showLog.
 */
package config

object DebugConfig {
    var showLog: Boolean = false
}
