package app.update;

/**
 * The phone has no calendar that the app may write to.
 */
public final class NoCalendarException extends Exception {
    public NoCalendarException(String message) {
        super(message);
    }
}
