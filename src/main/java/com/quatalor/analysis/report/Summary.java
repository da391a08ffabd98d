package com.quatalor.analysis.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named statistics in the order they were first put: a value put under a name sets its value, a
 * text its description.
 */
public class Summary {
    private final Map<String, Statistic> statistics = new LinkedHashMap<String, Statistic>();

    public void put(String name, double value) {
        statistics.computeIfAbsent(name, Statistic::new).setValue(value);
    }

    public void put(String name, String description) {
        statistics.computeIfAbsent(name, Statistic::new).setDescription(description);
    }

    public Statistic get(String name) {
        return statistics.get(name);
    }

    public List<Statistic> statistics() {
        return new ArrayList<Statistic>(statistics.values());
    }
}
