package callbacks;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import webbridge.MetricsSource;

/**
 * Timings the glue reports after the direct start-up: key 0 adds UI-thread time, key 1 the time
 * of one start-up task. With none reported, a metric is null.
 */
public final class StartupResultData implements MetricsSource, BiConsumer<Integer, Long> {
    public ArrayList<Long> uiTimes;
    public ArrayList<Long> taskTimes;

    @Override
    public void accept(Integer key, Long millis) {
        (key == 0 ? uiTimes : taskTimes).add(millis);
    }

    @Override
    public Long getTotalTimeInUiThreadMillis() {
        return uiTimes.isEmpty() ? null : uiTimes.stream().mapToLong(Long::longValue).sum();
    }

    @Override
    public Long getMaxTimePerTaskInUiThreadMillis() {
        return taskTimes.isEmpty() ? null
            : taskTimes.stream().mapToLong(Long::longValue).max().getAsLong();
    }
}
