/*
 * Provides commonmark with an inline content parser factory triggered by the '&' character, which
 * builds a new ColorInlineContentParser on each call to create.
 */
package org.cymeren.mudansi;

import java.util.Set;

import org.commonmark.parser.Parser;
import org.commonmark.parser.beta.InlineContentParser;
import org.commonmark.parser.beta.InlineContentParserFactory;
import org.commonmark.renderer.text.TextContentRenderer;

class MyColorExtension implements Parser.ParserExtension, TextContentRenderer.TextContentRendererExtension, InlineContentParserFactory {
	
    public static final System.Logger LOGGER = System.getLogger(InputParserMarkdown.class.getPackageName());

	public void extend(Parser.Builder parserBuilder) {
	}

	public void extend(TextContentRenderer.Builder rendererBuilder) {
	}

	@Override
	public Set<Character> getTriggerCharacters() {
		// Commonmark asks this factory for a parser only at '&' characters in inline text.
		return Set.of('&');
	}

	@Override
	public InlineContentParser create() {
		return new ColorInlineContentParser();
	}
	
}
