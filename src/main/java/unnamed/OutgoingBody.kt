/*
 * OutgoingPayload built from any entity and a MediaType; neither becomes a property.
 */
package unnamed

class OutgoingBody(entity: Any, contentType: MediaType) : OutgoingPayload
