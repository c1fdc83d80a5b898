/*
 * Forwards layout info to its consumer when dispatched with selector 7.
 */
package layoutwatch

import layout.LayoutInfo
import java.util.function.Consumer

class LayoutChangeRelay(val consumer: Consumer<LayoutInfo>)
