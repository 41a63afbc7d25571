package unnamed;

import android.os.Bundle;

import com.priravia.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.MapsKt;

/**
 * Saves state for one of two targets picked by kind: 0 means a MainActivity's result registry, and
 * any other value means a StateRegistry.
 */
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
                registry.getClass();
                LinkedHashMap keyToCode = registry.keyToRequestCode;
                // Both lists come from the same LinkedHashMap, so index i in the code list and
                // index i in the key list belong to the same registration. They must be read back
                // as a pair.
                bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(keyToCode.values()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(keyToCode.keySet()));
                bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.launchedKeys));
                // The copy keeps later changes to the registry's pending-result bundle out of the
                // saved state.
                bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", new Bundle(registry.pendingResult));
                return bundle;
            }
            default: {
                StateRegistry stateRegistry = (StateRegistry) this.target;
                // Sources are saved first and providers after them, each under its own key.
                for (Map.Entry entry : (Set<Map.Entry>) MapsKt.toMap((LinkedHashMap) stateRegistry.sources).entrySet()) {
                    stateRegistry.putBundle((String) entry.getKey(), ((SavedStateProvider) entry.getValue()).saveState());
                }
                for (Map.Entry entry : (Set<Map.Entry>) MapsKt.toMap((LinkedHashMap) stateRegistry.providers).entrySet()) {
                    stateRegistry.putBundle((String) entry.getKey(), ((SavedStateProvider) entry.getValue()).saveState());
                }
                LinkedHashMap values = (LinkedHashMap) stateRegistry.values;
                Pair[] pairs;
                // An empty values map produces a bundleOf call with no pairs.
                if (values.isEmpty()) {
                    pairs = new Pair[0];
                } else {
                    ArrayList list = new ArrayList<>(values.size());
                    for (Map.Entry entry : (Set<Map.Entry>) values.entrySet()) {
                        String key = (String) entry.getKey();
                        Object value = entry.getValue();
                        list.add(new Pair(key, value));
                    }
                    pairs = (Pair[]) list.toArray(new Pair[0]);
                }
                return ContinuationIntrinsics.bundleOf(Arrays.copyOf(pairs, pairs.length));
            }
        }
    }
}
