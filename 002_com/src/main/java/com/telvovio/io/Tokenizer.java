package com.telvovio.io;

/**
 * This class provides a way to parse arrays of characters.  It 
 * splits them into tokens based on a list of delimiters and a quote character.
 *
 * Words can be fetched by calling nextToken().
 *
 */

public class Tokenizer {

	// member variables
	private char[] data = new char[0];
	private char quote;
	private int length;
	private int position;
	private StringBuffer sb;
	private String deliminators;
	private boolean mergeMultipleDeliminators;
	private java.util.List list;

	/**
	 * Constructor for a Tokenizer object.
	 * @param deliminators	a String of delimeters
	 * @param quote		quote char
	 * @param merge		true if multiple occurences of delimeators should be merged
	 */
	public Tokenizer(String deliminators, char quote, boolean merge) {
		this.deliminators = deliminators;
		this.quote = quote;
		this.mergeMultipleDeliminators = merge;

		sb = new StringBuffer(this.length);
	}

	/**
	 *  Parses the given string and stores the results.
	 *  @param s	a String
	 */
	public void parse(String s) {
		this.data = s.toCharArray();
		this.position = 0;
		this.length = s.length();
		this.list = new java.util.ArrayList();

		// Each call to next() advances position by at least one, so the loop ends. An empty string
		// gives no tokens, and a delimiter at the very end adds no empty token.
		while (position < length) {
			Object token = next();
			if (token != null)
				list.add(token);
		}
	}

	/**
	 * Returns true if there are more tokens and false if not.
	 * @return	boolean
	 */
	public boolean hasMoreTokens() {
		return list.size() != 0;
	}

	/**
	 * Returns the number of parsed tokens.
	 * @return	int
	 */
	public int countTokens() {
		return list.size();
	}

	/**
	 * Returns the oldest parsed token that has not yet been fetched.
	 * @return	String
	 */
	public String nextToken() {
		try {
			// Tokens come out in parse order. An empty list is reported as NoSuchElementException,
			// as java.util.StringTokenizer does.
			return (String) list.remove(0);
		}
		catch (IndexOutOfBoundsException e) {
			throw new java.util.NoSuchElementException();
		}
	}

// loop through the character array, adding chars to sb
// and return the parsed parts of the array
	private Object next() {
		// Merging is skipped at position 0, so a leading delimiter still yields an empty first
		// token. Without merging, adjacent delimiters yield empty tokens.
		if (
			this.mergeMultipleDeliminators
				&& this.position > 0) {
			while (this.position < this.length
				&& this.deliminators.indexOf(this.data[this.position])
					>= 0)
				this.position++;
		}

		// Only delimiters were left after merging, so there is no further token.
		if (this.position >= this.length)
			return null;

		sb.setLength(0);

		boolean inQuote = false;
		boolean afterQuote = false;
		// A quote opens a quoted part only as the token's first character. Elsewhere outside
		// quotes it is kept as text.
		if (this.data[this.position] == this.quote) {
			position++;
			inQuote = true;
		}

		while (position < length) {
			char ch = this.data[position];

			if (!inQuote) { // outside of quotes
				if (deliminators.indexOf(ch) >= 0) { //hit a delimetor
					break;
				}
				else {
					sb.append(ch);
				}
			}
			else if (afterQuote) {
				afterQuote = false;
				// Inside quotes a doubled quote stands for one literal quote. For example, with
				// ',' and '"' the input "a""b",c gives a"b and c.
				if (ch == this.quote) {
					sb.append(this.quote);
				}
				else { // the previous quote closed the quoted part
					// Text after the closing quote, up to the next delimiter, joins the same
					// token.
					inQuote = false;
					if (this.deliminators.indexOf(ch) >= 0) {
						break;
					}
					sb.append(ch);
				}
			}
			else {
				if (ch == this.quote) {
					afterQuote = true;
				}
				else {
					sb.append(ch);
				}
			}
			position++;
		}

		if (!inQuote && afterQuote) {
			sb.append(this.quote);
		}
		// Steps over the delimiter that ended the token.
		position++;
		return sb.toString();
	}
}
