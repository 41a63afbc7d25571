/*
 * StateRegistry keeps these by key; each returns the Bundle to save.
 */
package unnamed;

import android.os.Bundle;

/**
 * Gives the state to keep for one key when the owner saves its state.
 */
public interface SavedStateProvider {
    Bundle saveState();
}
