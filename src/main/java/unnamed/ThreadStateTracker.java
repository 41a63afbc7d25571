/*
 * Passes each sample to recorder and keeps a lastSeen timestamp, which must be set before the
 * first record call.
 */
package unnamed;

public final class ThreadStateTracker {
    public Timestamp lastSeen;
    public Recorder recorder;

    public final void record(ThreadRef threadRef, ThreadSample threadSample) {
        Timestamp timestamp = threadSample.timestamp();
        Timestamp previous = this.lastSeen;
        previous.getClass();
        // While recorder.record runs, lastSeen holds the earlier of the new and previous
        // timestamps; afterwards it holds the new one.
        this.lastSeen = timestamp.compareTo(previous) < 0 ? timestamp : previous;
        this.recorder.record(threadRef, threadSample);
        this.lastSeen = timestamp;
    }
}
