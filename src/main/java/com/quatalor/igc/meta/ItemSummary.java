/*
 * A duty and its access to an item: a row of igcduty joined with igcobjectauth (columns sid,
 * dname, pstatus, dutytype, readable, writable, c_manage).
 */
package com.quatalor.igc.meta;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ItemSummary {

	public String sid;
	public String name;
	public int status;
	public String dutyType;

	// the access, from the 'T' / 'F' columns
	public boolean readable;
	public boolean writable;
	public boolean manageable;

	/**
	 * @param withAccess read the access columns too
	 */
	public ItemSummary(ResultSet rs, boolean withAccess) throws SQLException {
		this.sid = rs.getString("sid");
		this.name = rs.getString("dname");
		this.status = rs.getInt("pstatus");
		this.dutyType = rs.getString("dutytype");
		if (withAccess) {
			this.readable = "T".equals(rs.getString("readable"));
			this.writable = "T".equals(rs.getString("writable"));
			this.manageable = "T".equals(rs.getString("c_manage"));
		}
	}
}
