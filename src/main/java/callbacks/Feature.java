package callbacks;

import java.util.HashSet;
import java.util.Set;

/**
 * One feature row. type tells FeatureSupport whether the framework itself provides the feature;
 * isSupported asks the installed WebView's support glue.
 */
public final class Feature implements FeatureBase {
    /**
     * Every row registers itself here when FeatureFlags is loaded.
     */
    public static final Set<FeatureBase> registry = new HashSet<>();

    public final String name;
    public final int type;

    public Feature(String name, int type) {
        this.name = name;
        this.type = type;
        registry.add(this);
    }

    /**
     * True when the glue lists this name; without glue nothing is listed.
     */
    public boolean isSupported() {
        return ProviderFactory.factory.features.contains(name);
    }
}
