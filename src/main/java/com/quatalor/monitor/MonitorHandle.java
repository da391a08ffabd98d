package com.quatalor.monitor;

/**
 * One running measurement opened by {@link MonitorFactory#start(String)}. stop() ends it and
 * adds the elapsed time to the figures of its label; a second stop() adds nothing.
 */
public class MonitorHandle {

	private final String label;
	private final long startNanos;
	private boolean stopped = false;

	MonitorHandle(String label) {
		this.label = label;
		this.startNanos = System.nanoTime();
	}

	/**
	 * @return the elapsed milliseconds of this measurement
	 */
	public synchronized long stop() {
		long elapsed = (System.nanoTime() - startNanos) / 1000000L;
		if (!stopped) {
			stopped = true;
			MonitorFactory.record(label, elapsed);
		}
		return elapsed;
	}
}
