package com.quatalor.model.board;

/**
 * A category of the board (igcbrdcateg); the dates also as text in the format of the session.
 */
public class Category extends Reply {
	public String name;
	public String cdateText;
	public String mdateText;
}
