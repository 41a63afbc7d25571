/*
 * Per-stream counters of total and acknowledged amounts, updated under the counter's own lock with
 * acknowledged kept no larger than total.
 */
package unnamed;

public final class WindowCounter {

    /**
     * 流ID。
     */
    public final int streamId;

    /**
     * 累计总量。
     */
    public long totalCount;

    /**
     * 累计已确认量。
     */
    public long acknowledgedCount;

    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    /**
     * 更新窗口计数。
     *
     * @param counter 要更新的计数器
     * @param bytes 增加的总量
     * @param acknowledged 增加的已确认量
     * @param flags 默认参数掩码：
     *              bit0 置位时 bytes 取 0，
     *              bit1 置位时 acknowledged 取 0
     */
    public static void update(WindowCounter counter, long bytes, long acknowledged, int flags) {
        // Example: update(c, 5, 9, 2) adds 5 to total and 0 to acknowledged, since bit1 zeroes
        // acknowledged.
        if ((flags & 1) != 0) {
            bytes = 0;
        }
        if ((flags & 2) != 0) {
            acknowledged = 0;
        }
        // Locking on counter uses the same monitor as the synchronized getUnacknowledged, so a
        // reader never sees one sum updated without the other.
        synchronized (counter) {
            if (bytes < 0) {
                throw new IllegalStateException("Check failed.");
            } else if (acknowledged < 0) {
                throw new IllegalStateException("Check failed.");
            } else {
                counter.totalCount += bytes;
                counter.acknowledgedCount += acknowledged;
                // The check runs after both sums change, so a rejected call keeps its additions:
                // total 10, acknowledged 8, then update(c, 0, 5, 0) leaves acknowledged 13 and
                // throws.
                if (counter.acknowledgedCount > counter.totalCount) {
                    throw new IllegalStateException("Check failed.");
                }
            }
        }
    }

    /**
     * 获取未确认的数量。
     */
    public final synchronized long getUnacknowledged() {
        return totalCount - acknowledgedCount;
    }

    @Override
    public final String toString() {
        // The fields are read here without the lock; only the unacknowledged part is read under
        // it.
        return "WindowCounter(streamId=" + streamId + ", total=" + totalCount + ", acknowledged=" + acknowledgedCount + ", unacknowledged=" + getUnacknowledged() + ")";
    }
}
