/*
 * Three insertion-ordered maps keyed by string; putBundle stores into values, replacing any
 * earlier entry under the same key.
 */
package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;

/**
 * Saved state under string keys: the providers asked at save time and the bundles they gave.
 */
public final class StateRegistry {
    public final LinkedHashMap<String, SavedStateProvider> sources = new LinkedHashMap<>();
    public final LinkedHashMap<String, SavedStateProvider> providers = new LinkedHashMap<>();
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public void putBundle(String key, Bundle bundle) {
        this.values.put(key, bundle);
    }
}
