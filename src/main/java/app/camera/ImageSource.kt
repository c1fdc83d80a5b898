/*
 * Marker type for objects handed to an ImageListener as their source.
 */
package app.camera

interface ImageSource
