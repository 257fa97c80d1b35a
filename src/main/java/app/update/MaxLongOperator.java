/*
 * LongBinaryOperator returning the larger argument, used to keep a running maximum in an
 * AtomicLong.
 */
package app.update;

import java.util.function.LongBinaryOperator;

public final class MaxLongOperator implements LongBinaryOperator {
    @Override public long applyAsLong(long left, long right) { return Math.max(left, right); }
}
