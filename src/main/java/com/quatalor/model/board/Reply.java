package com.quatalor.model.board;

/**
 * A reply to a board post (igcbrdrep): its title is its text.
 */
public class Reply {
	public String id;
	public String sessionId;
	public String title;
	private long cdate;
	private long mdate;

	public long getCdate() {
		return cdate;
	}

	public void setCdate(long cdate) {
		this.cdate = cdate;
	}

	public long getMdate() {
		return mdate;
	}

	public void setMdate(long mdate) {
		this.mdate = mdate;
	}
}
