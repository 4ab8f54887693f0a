package org.cymeren.mudansi;

/**
 * Parses text in a given input format into a TextWithMarkup
 */
public interface InputParser {

	public enum InputFormat {
		PLAIN, XML, MARKDOWN, OTHER
	}

	/**
	 * FormatUtil takes the first provider that reports a type, so if two providers report the same
	 * type, only one is ever used.
	 */
	public InputFormat getType();

	public TextWithMarkup parse(String text);

}
