/*
 * Checked exception carrying only a message, accepted by ReportTask's failure constructor.
 */
package webbridge;

public final class BridgeException extends Exception {
  public BridgeException(String message) {
    super(message);
  }
}
