/*
 * Both static fields point at Job.Key, so looking either one up in a coroutine context finds that
 * context's Job; each instance also carries an int kind that is fixed at construction.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

/**
 * The context key of the Job; key and KEY are the same key, read from Kotlin and Java.
 */
public final class JobKeyHolder {
    public static final CoroutineContext.Key<Job> key = Job.Key;
    public static final CoroutineContext.Key<Job> KEY = Job.Key;

    public final int kind;

    public JobKeyHolder(int kind) {
        this.kind = kind;
    }
}
