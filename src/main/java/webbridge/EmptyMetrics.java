/*
 * MetricsSource that reports no UI-thread timings, returning null for both values.
 */
package webbridge;

public final class EmptyMetrics implements MetricsSource {
  @Override
  public final Long getTotalTimeInUiThreadMillis() {
    return null;
  }

  @Override
  public final Long getMaxTimePerTaskInUiThreadMillis() {
    return null;
  }
}
