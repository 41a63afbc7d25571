/*
 * Marker interface; ReceiverHolder.resolveType takes one and returns it unchanged.
 */
package unnamed;

public interface ProtoType {}
