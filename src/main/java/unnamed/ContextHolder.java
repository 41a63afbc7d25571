/*
 * Interface for an object that receives and later returns an Android Context.
 */
package unnamed;

import android.content.Context;

public interface ContextHolder {

    void setContext(Context activityContext);

    Context getContext();
}
