/*
 * Keeps the latest config; each update replaces the previous one.
 */
package capture

class ImageStore {
    var config: ImageConfig? = null
        private set

    fun update(config: ImageConfig) {
        this.config = config
    }
}
