/*
 * Splits a trimmed string into Segments, each keeping the whitespace run before it as its name, so
 * joining their toString results in order rebuilds the trimmed text. Each next call takes one
 * punctuation character, the longest run of word characters, or else one other character, and
 * moves position past it. Callers must check hasNext first, since next reads chars[position]
 * without a bounds check.
 */
package com.quatalor.tokenizer;

public class TextScanner {

	private final char[] chars;
	private final int length;
	private int position = 0;
	private Segment current;

	public TextScanner(String text) {
		this.chars = text.trim().toCharArray();
		this.length = chars.length;
	}

	public boolean hasNext() {
		return (chars.length) > position;
	}

	public Segment next() {
		int initialPos = position;
		char c = this.chars[position];
		int ws = 0;
		while (Character.isWhitespace(c)) {
			c = this.chars[++position];
			++ws;
		}

		String name = ws > 0 ? new String(this.chars, initialPos, ws) : "";

		if( c == '(' || c == ')' || c == ',' || c =='\'' || c == '"') {
			
			String value = Character.toString(c);

			current = new Segment(name, value);
			++position;
			return current;
		} else {
			
			int initialPosition = position;

			String value = null;
			Segment segment = null;	
			int wordLength = 1;
			int spaceCount = wordLength;
			
			/* force position increase */
			if(isAtEnd(initialPosition)) {
				++position;
			}
			
			
			/* read the longest run of word characters */
			for (int counter = initialPosition+wordLength-1; !isAtEnd(counter) && isWordChar(this.chars[counter]) ; counter = initialPosition+wordLength-1) {
				// Each pass grows the candidate by one character and rebuilds the segment, so the
				// last one built is the longest word; for "ab(" the loop stops at '(' with
				// spaceCount 2.
				spaceCount = wordLength;
				value = new String(this.chars, initialPosition, wordLength);
				segment = new Segment(name, value);
				++wordLength;
			}
			
			/* no word character: take a single character */
			if (segment == null && spaceCount > 0) {
				value = new String(this.chars, initialPosition, spaceCount);
				segment = new Segment(name, value);
			}
			
			position+=spaceCount;
			current = segment;
			return current;
		}
	}

	private boolean isWordChar(char c) {
		return Character.isLetter(c) || Character.isDigit(c) || c == '_'  || c == '$'  || c =='#' || c=='{' || c =='}';
	}

	private boolean isAtEnd(int counter) {
		return this.length <= counter;
	}

}
