/*
 * Holds one colour as a packed 32-bit ARGB int, with alpha in the top byte and red, green and blue
 * in the lower three bytes. It is built either from an int or from a "#rrggbb" or "#rgb" text, and
 * read back as separate channels or as a "#rrggbb" string. Parsing a hex text always makes the
 * colour opaque.
 */
package com.quatalor.report.export;

public class ArgbColor {
	private int argb;

	public ArgbColor(int c, boolean alpha) {
		setColor(c, alpha);
	}

	/** the colour of a hex text, "#rrggbb" or "#rgb" */
	public ArgbColor(String hexTxt) {
		parseHex(hexTxt, false);
	}

	
	public void setColor(int c, boolean alpha) {
		if (! alpha) {
			// Without alpha the top byte is forced to 0xff, so the colour is opaque; for example,
			// c = 0x123456 gives 0xff123456.
			argb = c | (0xff << 24);
		}
		else {
			argb = c;
		}
	}
	
	public void parseHex(String hexTxt, boolean alpha) {
		if (hexTxt.length() == 9) {
			// alpha digits are not read, the colour is always opaque
		}
		else if (hexTxt.length() == 4) 
			hexTxt = "#"+hexTxt.substring(1,2) + hexTxt.substring(1,2) + hexTxt.substring(2,3) + hexTxt.substring(2,3) + hexTxt.substring(3,4) + hexTxt.substring(3,4);
		
		// A "#rgb" text has already been widened here: "#1a3" becomes "#11aa33". Indexes 1 to 7
		// then hold three two-digit channels, and the alpha argument plays no part.
		int rgb = Integer.valueOf(hexTxt.substring(1,3),16).intValue();
		rgb = (rgb << 16) & 0xff0000;
		rgb = rgb | (Integer.valueOf(hexTxt.substring(3,5),16).intValue() << 8)  & 0x00ff00;
		int b = Integer.valueOf(hexTxt.substring(5,7),16).intValue() & 0x0000ff;
		rgb = rgb | b; 
		argb = (0x00ff << 24) | rgb;
	}
		
	/** Same as toHex: the colour as the text it was given in. */
	public String getValue() {
		return toHex();
	}

	public String toHex() {
		String hexTxt = "#";
		int r = getRed();
		int g = getGreen();
		int b = getBlue();
		hexTxt += toHexByte(r);
		hexTxt += toHexByte(g);
		hexTxt += toHexByte(b); 
		return hexTxt; 
	}
	
	private String toHexByte(int v) {
		String hx = Integer.toString(v,16);
		// Pads a single hex digit so each channel takes two characters; for example, 10 gives "a",
		// which becomes "0a".
		return hx.length() == 1 ? '0' + hx : hx;
	}
		
	public int getRed() {
		return (argb >> 16) & 0xff;
	}

	public int getArgb() {
		return argb;
	}
	
	public int getGreen() {
		return (argb >> 8) & 0xff;
	}

	public int getBlue() {
		return argb & 0xff;
	}

	public int getAlpha() {
		return (argb >> 24) & 0xff;
	}
}
