package callbacks;

/**
 * Type of the rows in Feature.registry, which FeatureSupport filters by name.
 */
public interface FeatureBase {
}
