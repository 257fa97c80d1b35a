/*
 * Message payload that is either text or bytes. Only the text form keeps its content; the byte
 * constructor checks for null but stores no bytes.
 */
package webbridge;

import java.util.Objects;

public final class ResultData {
  public static final int TYPE_STRING = 0;
  public static final int TYPE_ARRAY_BUFFER = 1;

  public final String text;

  public final int type;

  public ResultData(String text) {
    this.text = text;
    this.type = TYPE_STRING;
  }

  public ResultData(byte[] bytes) {
    Objects.requireNonNull(bytes);
    this.text = null;
    this.type = TYPE_ARRAY_BUFFER;
  }

  public final String getText() {
    // Calling this on the byte form throws, so check type first.
    if (this.type != TYPE_STRING) {
      throw new IllegalStateException("Wrong data accessor type detected. " + (this.type == TYPE_ARRAY_BUFFER ? "ArrayBuffer" : "Unknown") + " expected, but got String");
    }
    return this.text;
  }
}
