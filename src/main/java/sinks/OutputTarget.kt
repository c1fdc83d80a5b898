/*
 * Where a capture goes: an optional file and an optional callback.
 */
package sinks

import callback.ResultCallback
import java.io.File

class OutputTarget(val file: File?, val callback: ResultCallback?)
