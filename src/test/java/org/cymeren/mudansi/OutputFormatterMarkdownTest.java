package org.cymeren.mudansi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig;
import org.junit.jupiter.api.Test;

/**
 * The Markdown formatter writes what InputParserMarkdown reads back to the same ANSI output.
 */
class OutputFormatterMarkdownTest {

	//-------------------------------------------------------------------
	@Test
	void markdownOfXmlReadsBackToTheSameANSI() {
		// Fetched by lookup, so this also proves that MARKDOWN maps to OutputFormatterMarkdown.
		OutputFormatter markdown = FormatUtil.getFormatter(OutputFormatter.OutputFormat.MARKDOWN);
		assertInstanceOf(OutputFormatterMarkdown.class, markdown);
		ANSIOutputConfig config = ANSIOutputConfig.builder().width(40).useOSCLinks(true).build();
		// The input covers a heading, a command, a link, bold, a background entity, an sgr reset
		// and a line break.
		TextWithMarkup xml = FormatUtil.parseXML("<h1>Hall</h1>You see <cmd>north</cmd> and <link href=\"http://x\">a site</link>,"
				+" <b>red</b> &b045;walls&sgr0;.<br/>Next");
		// format ignores its config, so null is passed. The lines are joined with \n to form one
		// Markdown source.
		TextWithMarkup readBack = FormatUtil.parseMarkdown(String.join("\n", markdown.format(xml, null)));
		// OSC links are on, so a lost href or command would show up in the comparison.
		assertEquals(FormatUtil.renderToANSILines(xml, config), FormatUtil.renderToANSILines(readBack, config));
	}

	//-------------------------------------------------------------------
	@Test
	void markdownOfMarkdownKeepsListsEmphasisAndLinkTitles() {
		// The source already uses \r\n and the exact forms the formatter writes, such as an empty
		// href as "\"\"" and a two-space nested indent, so the output must match it exactly.
		String source = "# Title\r\n\r\nSome *emph* with [site](http://x \"look\") and [north](\"\" \"north\")."
				+"\r\n\r\n* one\r\n  * two\r\n* three\r\n\r\n&fg196;red&sgr0; end";
		assertEquals(source, FormatUtil.renderToMarkdown(FormatUtil.parseMarkdown(source)));
	}

}
