/*
 * Marker value for a saved capture; callbacks get the file's absolute path instead.
 */
package output

class OutputResults
