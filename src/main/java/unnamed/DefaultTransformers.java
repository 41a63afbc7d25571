/*
 * Exposes one shared, static log category for the client's default transformers plugin.
 */
package unnamed;

/**
 * Holds the logger of the default transformers plugin.
 */
public abstract class DefaultTransformers {
    public static final LogCategory defaultTransformersCategory = CategoryFactory.create("io.ktor.client.plugins.defaultTransformers");
}
