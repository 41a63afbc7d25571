/*
 * Gives a sample's Timestamp, which compares with other Timestamps.
 */
package unnamed;

public interface ThreadSample {
    Timestamp timestamp();
}
