/*
 * Recognizes inline color codes in Markdown. "&fg" or "&bg" followed by characters up to a
 * semicolon becomes a foreground or background Color node, and "&sgr" followed the same way
 * becomes an SGR node holding the raw code. Parsing stops at the first semicolon and resumes just
 * after it. If the text ends before a semicolon, nothing is parsed and the characters stay text.
 */
package org.cymeren.mudansi;

import org.commonmark.parser.beta.InlineContentParser;
import org.commonmark.parser.beta.InlineParserState;
import org.commonmark.parser.beta.ParsedInline;
import org.commonmark.parser.beta.Scanner;

class ColorInlineContentParser implements InlineContentParser {
	
	public final static System.Logger LOGGER = System.getLogger(InputParserMarkdown.class.getPackageName());
 
    @Override
    public ParsedInline tryParse(InlineParserState inlineParserState) {
        Scanner scanner = inlineParserState.scanner();
        // Each next(String) call advances only on a match, so the three prefixes are tried in turn
        // from the same position.
        if (!scanner.next("&fg")) {
        	if (!scanner.next("&bg")) {
        		if (!scanner.next("&sgr")) {
        			return ParsedInline.none();
        		} else {
             		StringBuilder code = new StringBuilder();
            		while (';'!=scanner.peek()) {
            			// Without a closing semicolon the code is no code and stays text
            			if (!scanner.hasNext()) return ParsedInline.none();
            			code.append(scanner.peek());
            			scanner.next();
            		}
            		SGR sgr = new SGR(code.toString());
            		// Skips the closing semicolon so the returned position lies just past it.
            		scanner.next();
            		return ParsedInline.of(sgr, scanner.position());
             	}
        	} else {
        		StringBuilder code = new StringBuilder();
        		while (';'!=scanner.peek()) {
        			if (!scanner.hasNext()) return ParsedInline.none();
        			code.append(scanner.peek());
        			scanner.next();
        		}
        		// For example, "&bg21;" yields Color(true, "21").
        		Color color = new Color(true, code.toString());
        		scanner.next();
        		return ParsedInline.of(color, scanner.position());
        	}
        }
        
        StringBuilder code = new StringBuilder();
		while (';'!=scanner.peek()) {
			if (!scanner.hasNext()) return ParsedInline.none();
			code.append(scanner.peek());
			scanner.next();
		}
		// For example, "&fg196;" yields Color(false, "196"), which InputParserMarkdown turns into
		// SGR "38;5;196".
		Color color = new Color(false, code.toString());
		scanner.next();
        return ParsedInline.of(color, scanner.position());
    }
}
