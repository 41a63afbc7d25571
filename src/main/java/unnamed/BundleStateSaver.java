/*
 * Builds a saved-state Bundle in one of two ways, chosen by kind. Kind 0 treats target as a
 * MainActivity and snapshots its result registry. Any other kind treats target as a StateRegistry,
 * first storing each source's and provider's Bundle into it and then turning its values map into
 * one Bundle.
 */
package unnamed;

import android.os.Bundle;

import com.priravia.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

public final class BundleStateSaver implements SavedStateProvider {
    public final int kind;
    public final Object target;

    public BundleStateSaver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Bundle saveState() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                Bundle bundle = new Bundle();
                ResultRegistry registry = activity.resultRegistry;
                // Null check on the registry: a null resultRegistry throws NullPointerException
                // here.
                registry.getClass();
                LinkedHashMap<String, Integer> keyToCode = registry.keyToRequestCode;
                // Codes and keys are copied from one LinkedHashMap in its iteration order, so
                // index i of the request-code list pairs with index i of the key list.
                bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(keyToCode.values()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(keyToCode.keySet()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
                bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.pendingResult));
                return bundle;
            }
            default: {
                StateRegistry stateRegistry = (StateRegistry) this.target;
                // Iterates a copy made by MapsKt.toMap rather than the live map, while putBundle
                // writes each child's Bundle back under its key.
                for (Map.Entry<String, SavedStateProvider> entry : MapsKt.toMap(stateRegistry.sources).entrySet()) {
                    stateRegistry.putBundle(entry.getKey(), entry.getValue().saveState());
                }
                // Providers are written after sources, so where both use the same key the
                // provider's Bundle is the one stored last.
                for (Map.Entry<String, SavedStateProvider> entry : MapsKt.toMap(stateRegistry.providers).entrySet()) {
                    stateRegistry.putBundle(entry.getKey(), entry.getValue().saveState());
                }
                LinkedHashMap<String, Object> values = stateRegistry.values;
                Pair[] pairs;
                // An empty values map short-circuits to a zero-length Pair array. Otherwise
                // entries become Pairs in map order before bundleOf.
                if (values.isEmpty()) {
                    pairs = new Pair[0];
                } else {
                    ArrayList<Pair> list = new ArrayList<>(values.size());
                    for (Map.Entry<String, Object> entry : values.entrySet()) {
                        list.add(new Pair(entry.getKey(), entry.getValue()));
                    }
                    pairs = list.toArray(new Pair[0]);
                }
                return ContinuationIntrinsics.bundleOf(pairs);
            }
        }
    }
}
