/*
 * Marker interface; OutgoingBody is one implementation.
 */
package unnamed

interface OutgoingPayload
