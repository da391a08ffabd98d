package com.quatalor.monitor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps timing figures per label: start(label) opens a measurement, its stop() adds the elapsed
 * time to the label's hits, total, minimum and maximum.
 */
public class MonitorFactory {

	private static final Map<String, long[]> figures = new LinkedHashMap<String, long[]>();

	// positions in a label's figures
	private static final int HITS = 0, TOTAL = 1, MIN = 2, MAX = 3, LAST = 4;

	public static MonitorHandle start(String label) {
		return new MonitorHandle(label);
	}

	static synchronized void record(String label, long elapsedMillis) {
		long[] f = figures.get(label);
		if (f == null) {
			f = new long[] { 0, 0, Long.MAX_VALUE, 0, 0 };
			figures.put(label, f);
		}
		f[HITS]++;
		f[TOTAL] += elapsedMillis;
		f[MIN] = Math.min(f[MIN], elapsedMillis);
		f[MAX] = Math.max(f[MAX], elapsedMillis);
		f[LAST] = System.currentTimeMillis();
	}

	/**
	 * One row a label: label, hits, total ms, average ms, minimum ms, maximum ms, last stop time.
	 */
	static synchronized Object[][] report() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Map.Entry<String, long[]> e : figures.entrySet()) {
			long[] f = e.getValue();
			rows.add(new Object[] { e.getKey(), f[HITS], f[TOTAL], f[TOTAL] / f[HITS], f[MIN], f[MAX],
					fmt.format(new Date(f[LAST])) });
		}
		return rows.toArray(new Object[rows.size()][]);
	}
}
