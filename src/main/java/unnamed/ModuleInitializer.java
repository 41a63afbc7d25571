/*
 * Sets up a module from Kotlin Metadata. When d1 is non-empty, it decodes d1 and d2 into a
 * component and a handler and launches the handler with a LaunchConfig. In every case it then
 * builds a Version from mv and reads xi.
 */
package unnamed;

import java.util.Objects;

import kotlin.Metadata;
import kotlinx.coroutines.Dispatchers;

public final class ModuleInitializer extends BaseInitializer {
    public ModuleInitializer() {
    }

    public ModuleInitializer(Metadata metadata) {
        super();
        String[] d1 = metadata.d1();
        // An empty d1 is treated as absent and skips decoding and launch.
        String[] data = d1.length != 0 ? d1 : null;
        if (data != null) {
            Pair decoded = MetadataDecoder.decode(data, metadata.d2());
            ModuleComponent component = (ModuleComponent) decoded.first;
            ModuleHandler handler = (ModuleHandler) decoded.second;
            // True when the metadata version is below 1.4.0, as with any 1.3 version.
            boolean beforeVersion14 = new Version(metadata.mv()).compareTo(new Version(1, 4, 0)) < 0;
            handler.getClass();
            component.getClass();
            // handler.executor must be non-null, or Objects.requireNonNull throws before launch.
            Launcher.launch(handler, new LaunchConfig(component, new Scheduler(Objects.requireNonNull(handler.executor)), Dispatchers.getDefault(), beforeVersion14, null, 48));
        }
        new Version(metadata.mv());
        metadata.xi();
    }
}
