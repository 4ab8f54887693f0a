/*
 * Turns plain text into a DOM whose single root element holds text nodes. The text is split into
 * alternating runs of non-whitespace and whitespace characters, each run becoming its own node.
 * Newline code points are dropped entirely. The DOM builder is static and shared by all calls.
 */
package org.cymeren.mudansi;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parser plaintext
 */
public class InputParserPlain implements InputParser {

	private static DocumentBuilder builder;

	//-------------------------------------------------------------------
	static {
		try {
			builder = DocumentBuilderFactory.newNSInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------------
	private enum Type {
		TEXT, SPACE
	}

	//-------------------------------------------------------------------
	public InputParser.InputFormat getType() { return InputParser.InputFormat.PLAIN; }

	//-------------------------------------------------------------------
	public TextWithMarkup parse(String content) {
		Document doc = builder.newDocument();
		Element current = doc.createElement("root");
		doc.appendChild(current);

		int[] chars = content.codePoints().toArray();
		StringBuffer buf = new StringBuffer();
		// Kind of the current run, null until the first non-newline character.
		Type last = null;
		// For example, "ab  c\nd" yields the nodes "ab", "  " and "cd", because the newline is
		// skipped before the run check.
		for (int codepoint : chars) {
			if (codepoint==10) {
				// ignore newlines
			} else if (Character.isWhitespace(codepoint)) {
				if (last==null) {
					if (codepoint==10) {
						// Coming from newline - don't store
						if (buf.isEmpty())
							buf.append(' ');
					} else {
						buf.append((char)codepoint);
					}
					last = Type.SPACE;
				} else if (last==Type.SPACE) {
					// Do not store newlines
					if (codepoint != 10)
						buf.append((char)codepoint);
				} else if (last==Type.TEXT) {
					// Switching from text to whitespace flushes the finished text run.
					current.appendChild(doc.createTextNode(buf.toString()));
					buf.delete(0, buf.length());
					buf.append((char)codepoint);
					last = Type.SPACE;
				}
			} else {
				if (last==null) {
					buf.appendCodePoint(codepoint);
					last = Type.TEXT;
				} else if (last==Type.TEXT) {
					buf.appendCodePoint(codepoint);
				} else if (last==Type.SPACE) {
					// Switching from whitespace to text flushes the whitespace run.
					current.appendChild(doc.createTextNode(buf.toString()));
					buf.delete(0, buf.length());
					buf.appendCodePoint(codepoint);
					last = Type.TEXT;
				}
			}
		}
		// The last run is always flushed, so empty or newline-only input yields one empty text
		// node.
		current.appendChild(doc.createTextNode(buf.toString()));

		return new TextWithMarkup(content, doc);
	}


}
