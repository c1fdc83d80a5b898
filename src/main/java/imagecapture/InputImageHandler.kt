/*
 * Pairs the executor that capture work runs on with its optional output target.
 */
package imagecapture

import sinks.OutputTarget
import java.util.concurrent.Executor

class InputImageHandler(val executor: Executor, val callbacks: OutputTarget?)
