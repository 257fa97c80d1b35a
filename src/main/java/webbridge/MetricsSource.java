/*
 * UI-thread timings in milliseconds; either value may be null, as EmptyMetrics returns.
 */
package webbridge;

public interface MetricsSource {
  Long getTotalTimeInUiThreadMillis();

  Long getMaxTimePerTaskInUiThreadMillis();

}
