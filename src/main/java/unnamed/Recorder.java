/*
 * Callback interface receiving a ThreadSample together with a ThreadRef.
 */
package unnamed;

public interface Recorder {
    void record(ThreadRef thread, ThreadSample sample);
}
