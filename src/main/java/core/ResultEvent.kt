/*
 * Event value that selector 2 hands to a ResultListener.
 */
package core

class ResultEvent(val value: Any?)
