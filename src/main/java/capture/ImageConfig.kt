/*
 * Configuration value that an ImageStore keeps as its current config.
 */
package capture

class ImageConfig
