package callbacks;

/**
 * The feature rows the app asks about. Type 2 rows exist only in the WebView glue, never in the
 * framework.
 */
public final class FeatureFlags {
    public static final Feature WEB_MESSAGE_LISTENER = new Feature("WEB_MESSAGE_LISTENER", 2);
    public static final Feature proxyOverride = new Feature("PROXY_OVERRIDE", 2);
    public static final Feature proxyOverrideReverseBypass =
        new Feature("PROXY_OVERRIDE_REVERSE_BYPASS", 2);
    public static final Feature PROVIDER_CACHE = new Feature("PROVIDER_CACHE", 2);
    public static final Feature startupDirect = new Feature("STARTUP_DIRECT", 2);
    public static final Feature startupAsync = new Feature("STARTUP_ASYNC", 2);
    /**
     * Reading this field loads the class, so every row above is in Feature.registry.
     */
    public static final Feature baseFeature = WEB_MESSAGE_LISTENER;
}
