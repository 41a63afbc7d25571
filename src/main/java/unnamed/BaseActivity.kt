/*
 * Each lifecycle callback forwards its event to lifecycleTracker, so observers of lifecycle follow
 * this activity's states. Activity results are first offered to resultRegistry, which receives
 * this activity at construction. The back dispatcher is built through a lazy, and when it has no
 * enabled entry it runs the plain Activity back behaviour.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.atomic.AtomicInteger

/**
 * The activity base the shell runs on: a lifecycle owner with an activity-result registry and a
 * back dispatcher. The lifecycle follows the activity's own callbacks.
 */
open class BaseActivity : Activity(), LifecycleOwner {
    @JvmField val resultRegistry = ResultRegistry(this)
    val nextRequestCode = AtomicInteger()
    val lifecycleTracker = LifecycleRegistry(this)

    // With no enabled back handler, a press does what a plain Activity does.
    val backDispatcherLazy: Lazy<BackDispatcher> = lazy { BackDispatcher { super.onBackPressed() } }

    override val lifecycle: Lifecycle
        get() = lifecycleTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ON_CREATE, ON_START and ON_RESUME are sent after the super call, so observers run only
        // once the platform step is complete.
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        // Pause, stop and destroy events go out before the super call, the reverse order of the
        // creating events, so observers see them while the activity is still in the state being
        // left.
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleTracker.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    // A result for a registered request code goes to the registry; any other goes to the platform.
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!resultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // The first press builds the dispatcher through the lazy; later presses reuse the same
        // instance.
        backDispatcherLazy.value.onBackPressed()
    }
}
