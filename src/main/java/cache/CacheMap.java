package cache;

import java.util.HashMap;

/**
 * The cache type a FieldStream is built with.
 */
public final class CacheMap extends HashMap<Object, Object> {
}
