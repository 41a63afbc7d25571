package unnamed;

import java.util.concurrent.ForkJoinPool;

public final class MetadataDecoder {
    private MetadataDecoder() {
    }

    /** The module described by the data and its string table, with the handler that runs it. */
    public static Pair decode(String[] data, String[] strings) {
        return new Pair(new ModuleComponent(data, strings), new ModuleHandler(ForkJoinPool.commonPool()));
    }
}
