package com.quatalor.igc.meta;

/**
 * The audit settings (section [[audit]] of [APPLICATION]): whether failed requests are written to
 * the audit log, and the log they go to.
 */
public class AuditConfig {
	public boolean enabled;
	public String target;

	public boolean isEnabled() {
		return enabled;
	}
}
