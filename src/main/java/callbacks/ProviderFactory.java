package callbacks;

/**
 * Holds the one adapter over the WebView glue, loaded on first use.
 */
public final class ProviderFactory {
    public static final StartupProvider factory = new StartupProvider();
}
