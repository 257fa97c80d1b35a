package parcel;

import cache.CacheMap;

/**
 * Base of the field-framed streams: three caches shared with nested streams, and the field
 * framing that a subclass implements.
 */
public abstract class FieldStream {
  public final CacheMap readCache;
  public final CacheMap writeCache;
  public final CacheMap classCache;

  protected FieldStream(CacheMap readCache, CacheMap writeCache, CacheMap classCache) {
    this.readCache = readCache;
    this.writeCache = writeCache;
    this.classCache = classCache;
  }

  public abstract FieldStream beginNested();

  public abstract boolean hasField(int fieldId);

  public abstract void writeFieldHeader(int fieldId);
}
