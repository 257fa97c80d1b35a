package app.update;

/**
 * The duty API refused the stored credentials (HTTP 401 or 403).
 */
public final class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
