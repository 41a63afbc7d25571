/*
 * Empty interface; SessionRefreshSuccess keeps a value of it as source.
 */
package unnamed

interface SessionSource
