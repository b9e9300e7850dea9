/*
 * Counters keyed by name. merge on the concurrent map adds one atomically per call, and a name
 * that was never incremented reads as 0.
 */
package org.miteto.diskstorage.keycolumnvalue.scan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named counters of a scan job.
 */
public class ScanMetrics {

    private final Map<String, Long> custom = new ConcurrentHashMap<>();

    public void incrementCustom(String metric) {
        custom.merge(metric, 1L, Long::sum);
    }

    public long getCustom(String metric) {
        return custom.getOrDefault(metric, 0L);
    }
}
