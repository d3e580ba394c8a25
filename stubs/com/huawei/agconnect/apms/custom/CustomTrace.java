// Stand-in for Huawei AGConnect APMS (not served here): a custom trace that keeps its measures and properties.
package com.huawei.agconnect.apms.custom;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomTrace {
    private final String name;
    private final Map<String, Long> measures = new LinkedHashMap<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public CustomTrace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * This stub's start and stop do nothing and time nothing. In APMS itself they mark the start
     * and end of the span that the trace reports.
     */
    public void start() {
    }

    public void stop() {
    }

    public void incrementMeasure(String measureName, long value) {
        Long old = measures.get(measureName);
        measures.put(measureName, (old == null ? 0 : old) + value);
    }

    public void putProperty(String propertyName, String value) {
        properties.put(propertyName, value);
    }

    public Map<String, Long> getMeasures() {
        return measures;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
