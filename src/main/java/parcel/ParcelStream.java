/*
 * Reads and writes size-prefixed fields in the Parcel region between startPosition and
 * endPosition. Each field header is two ints, a size followed by the field id. Writing leaves the
 * size as zero and patches it once the next header is written. Reading jumps from header to header
 * using those sizes until it reaches the requested id.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.CacheMap;

public final class ParcelStream extends FieldStream {
  public final Parcel parcel;
  public final int startPosition;
  public final int endPosition;
  public final String prefix;

  /**
   * Maps each written field id to the parcel offset of its size int, so that the size can be
   * patched later.
   */
  public final SparseIntArray offsets = new SparseIntArray();

  public int position;
  /**
   * -1 means no header has been written yet, so there is nothing to patch.
   */
  public int lastFieldId = -1;
  public int nextFieldId = -1;

  public ParcelStream(Parcel parcel, int startPosition, int endPosition, String prefix, CacheMap readCache, CacheMap writeCache, CacheMap classCache) {
    super(readCache, writeCache, classCache);
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.position = startPosition;
    this.prefix = prefix;
  }

  @Override
  public final ParcelStream beginNested() {
    int offset = parcel.dataPosition();
    // The nested stream starts at the parcel's current position. It ends at this stream's read
    // position once a field has been read, and at this stream's end otherwise.
    int endPos = position == startPosition ? endPosition : position;
    return new ParcelStream(parcel, offset, endPos, prefix + "  ", readCache, writeCache, classCache);
  }

  @Override
  public final boolean hasField(int fieldId) {
    while (position < endPosition) {
      if (nextFieldId == fieldId) {
        return true;
      }
      // Ids are compared as decimal strings: with nextFieldId 9, a request for 10 returns false at
      // once because "9" sorts after "10".
      if (String.valueOf(nextFieldId).compareTo(String.valueOf(fieldId)) > 0) {
        return false;
      }

      parcel.setDataPosition(position);

      int size = parcel.readInt();
      nextFieldId = parcel.readInt();
      // The size counts from the size int itself, so adding it lands on the next header.
      position += size;
    }
    return nextFieldId == fieldId;
  }

  @Override
  public final void writeFieldHeader(int fieldId) {
    int previousFieldId = lastFieldId;
    int size;
    if (previousFieldId >= 0) {
      int fieldHeaderOffset = offsets.get(previousFieldId);
      int sizeOffset = parcel.dataPosition();
      parcel.setDataPosition(fieldHeaderOffset);

      // Size covers the header plus payload, e.g. a header at 100 with the next header starting at
      // 124 gives 24.
      size = sizeOffset - fieldHeaderOffset;

      parcel.writeInt(size);
      parcel.setDataPosition(sizeOffset);
    }
    lastFieldId = fieldId;
    offsets.put(lastFieldId, parcel.dataPosition());
    // Placeholder size, filled in once the next field header is written
    size = 0;
    parcel.writeInt(size);
    parcel.writeInt(fieldId);
  }
}
