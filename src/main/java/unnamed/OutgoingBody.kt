package unnamed

class OutgoingBody(val entity: Any, val contentType: MediaType) : OutgoingPayload
