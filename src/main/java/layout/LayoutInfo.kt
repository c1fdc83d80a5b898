/*
 * Layout value that selector 7 passes to a LayoutChangeRelay's consumer.
 */
package layout

class LayoutInfo
