/*
 * Process-wide raw WeakHashMap whose entries disappear once their keys become unreachable.
 */
package webbridge;

import java.util.WeakHashMap;

public abstract class WeakCache  {
  public static final WeakHashMap cache;

  static {
    cache = new WeakHashMap();
  }
}
