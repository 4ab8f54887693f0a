/*
 * Checks FormatUtil's conversions and provider lookups by comparing whole ANSI or Markdown output
 * against expected strings built from escape sequences. Each test calls the static FormatUtil
 * methods directly with a config from width30 or a builder with extra flags. The Lines variants
 * return one string per output line; the others return a single string. Tests share only the
 * escape constant and the config helper.
 */
package org.cymeren.mudansi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
import java.util.NoSuchElementException;

import org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig;
import org.junit.jupiter.api.Test;

/**
 * The jobs of FormatUtil, called as a MUD server calls them.
 */
class FormatUtilTest {

	/**
	 * The escape character that starts each CSI (E+"[") and OSC (E+"]") sequence in the expected
	 * strings.
	 */
	private static final String E = "\u001b";

	/**
	 * Builds a new config on each call; only the width is set here.
	 */
	private static ANSIOutputConfig width30() {
		return ANSIOutputConfig.builder().width(30).build();
	}

	//-------------------------------------------------------------------
	@Test
	void xmlTagsEntitiesHeadingAndCommandLink() {
		// The heading becomes its own line in bold and underline ("1;4") with a full reset. Bold
		// closes with 22 and red with 39, and the reset tag writes 0m. The entities &f123;, &b045;
		// and &sgr1; become 38;5;123, 48;5;045 and 1, so 045 keeps its leading zero.
		assertEquals(List.of(E+"[1;4mHall"+E+"[0m", E+"[1mDark"+E+"[22m "+E+"[31mred"+E+"[39m "+E+"[0m"+E+"[0mx "
				+E+"[38;5;123ma"+E+"[48;5;045mb"+E+"[1mc"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("<h1>Hall</h1><b>Dark</b> <red>red</red> <reset/>x &f123;a&b045;b&sgr1;c", width30()));
		// With OSC links on, cmd becomes an OSC 8 link to send:north, wrapped in cyan 36 and
		// closed with 39 after an empty OSC 8 closer.
		ANSIOutputConfig osc = ANSIOutputConfig.builder().width(30).useOSCLinks(true).build();
		assertEquals("Go "+E+"[36m"+E+"]8;;send:north"+E+"\\north"+E+"]8;;"+E+"\\"+E+"[39m now"+E+"[0m",
				FormatUtil.convertXMLToANSI("Go <cmd>north</cmd> now", osc));
		// Faint ends at its end tag; a command inside a link leaves the text after the link
		assertEquals(List.of(E+"[2mfaint"+E+"[22m "+E+"[36ma "+E+"[36mgo"+E+"[39m", E+"[39m rest"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("<f>faint</f> <link href=\"http://x\">a <cmd>go</cmd></link> rest", width30()));
	}

	//-------------------------------------------------------------------
	@Test
	void markdownHeadingNestedListAndColourCodes() {
		assertEquals(E+"[1;4mTitle"+E+"[0m\r\n* one\r\n  * two\r\n"+E+"[38;5;196mred"+E+"[0m end",
				FormatUtil.convertMarkdownToANSI("# Title\n\n* one\n  * two\n\n&fg196;red&sgr0; end", width30()));
		// Codes without their semicolon stay text
		assertEquals("&sgr1 &bg2 &fg3", assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> FormatUtil.convertMarkdownToANSI("&sgr1 &bg2 &fg3", width30())));
	}

	//-------------------------------------------------------------------
	@Test
	void plainTextKeepsItsSpacesAndDropsNewlines() {
		// The PLAIN parser is fetched by lookup. Its input holds a double space and a newline.
		TextWithMarkup plain = FormatUtil.getParser(InputParser.InputFormat.PLAIN).parse("plain  text\nhere");
		// The double space survives, but the newline vanishes with no space in its place, so
		// "text" and "here" join. No trailing 0m is expected here.
		assertEquals("plain  texthere", FormatUtil.renderToANSI(plain, width30()));
	}

	//-------------------------------------------------------------------
	@Test
	void appendMovesEveryNodeOfTheOtherText() {
		// The appended text renders after "First." with a 0m between the two parts.
		TextWithMarkup room = FormatUtil.parseXML("First.").append(FormatUtil.parseXML("Second <b>bold</b> words"));
		assertEquals("First."+E+"[0mSecond "+E+"[1mbold"+E+"[22m words"+E+"[0m", FormatUtil.renderToANSI(room, width30()));
	}

	//-------------------------------------------------------------------
	@Test
	void xmlToMarkdownWritesHeadingCommandAndColour() {
		// The heading and the body are separated by an empty line. cmd becomes a link with an
		// empty href and the command as title. red becomes &sgr31;…&sgr39;, and &f123; is written
		// back as &fg123;.
		assertEquals("# Hall\r\n\r\nGo [north](\"\" \"north\") &sgr31;now&sgr39; &fg123;x&sgr0;",
				FormatUtil.convertXMLToMarkdown("<h1>Hall</h1>Go <cmd>north</cmd> <red>now</red> &f123;x"));
	}

	//-------------------------------------------------------------------
	@Test
	void lookupsFindTheRegisteredProvidersOnly() {
		assertInstanceOf(InputParserPlain.class, FormatUtil.getParser(InputParser.InputFormat.PLAIN));
		assertInstanceOf(InputParserXML.class, FormatUtil.getParser(InputParser.InputFormat.XML));
		assertInstanceOf(InputParserMarkdown.class, FormatUtil.getParser(InputParser.InputFormat.MARKDOWN));
		assertInstanceOf(OutputFormatterANSI.class, FormatUtil.getFormatter(OutputFormatter.OutputFormat.ANSI));
		// OTHER has no registered provider, so both lookups throw NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> FormatUtil.getParser(InputParser.InputFormat.OTHER));
		assertThrows(NoSuchElementException.class, () -> FormatUtil.getFormatter(OutputFormatter.OutputFormat.OTHER));
	}

}
