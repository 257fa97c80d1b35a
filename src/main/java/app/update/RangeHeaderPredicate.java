/*
 * Predicate that matches a header name equal to "Range", ignoring case.
 */
package app.update;

import java.util.function.Predicate;

public final class RangeHeaderPredicate implements Predicate<String> {
    @Override public boolean test(String name) { return "Range".equalsIgnoreCase(name); }
}
