/*
 * Exception with a fixed message, thrown by both serializer lookups.
 */
package unnamed

class SerializerNotFoundException : Exception("No serializer for the type")
