/*
 * Empty interface, no members.
 */
package unnamed

interface SyncEvent
