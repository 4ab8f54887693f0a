package org.cymeren.mudansi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig;
import org.junit.jupiter.api.Test;

/**
 * The rules of the ANSI formatter: wrapping, justify, trim and the heading forms, links and colour.
 */
class OutputFormatterANSITest {

	private static final String E = "\u001b";

	//-------------------------------------------------------------------
	@Test
	void wrapsAtWidthAndDropsTheTrailingSpace() {
		ANSIOutputConfig config = ANSIOutputConfig.builder().width(20).build();
		assertEquals(List.of("The quick brown fox", "jumps over the lazy", "dog"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("The quick brown fox jumps over the lazy dog", config));
	}

	//-------------------------------------------------------------------
	@Test
	void justifyFillsAfterPunctuationThenAfterLongWords() {
		ANSIOutputConfig config = ANSIOutputConfig.builder().width(20).justify(true).build();
		assertEquals(List.of("Hi,  the quick brown", "fox jumps  over  the", "lazy dog"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("Hi, the quick brown fox jumps over the lazy dog", config));
		// A line that ends in a colour code keeps the space before its last word
		assertEquals(List.of("aa  bb  "+E+"[31mcc"+E+"[39m", "dd ee"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("aa bb <red>cc</red> dd ee", ANSIOutputConfig.builder().width(10).justify(true).build()));
	}

	//-------------------------------------------------------------------
	@Test
	void trimShrinksWhitespaceRunsToOneSpace() {
		String text = "a    b\t\tc";
		assertEquals("a b c"+E+"[0m", FormatUtil.convertXMLToANSI(text, ANSIOutputConfig.builder().width(40).trim(true).build()));
		assertEquals(text+E+"[0m", FormatUtil.convertXMLToANSI(text, ANSIOutputConfig.builder().width(40).build()));
	}

	//-------------------------------------------------------------------
	@Test
	void kittyAndDecHeadingForms() {
		ANSIOutputConfig kitty = ANSIOutputConfig.builder().width(30).useKittyTextScaling(true).build();
		assertEquals(List.of(E+"]66;s=3;Big\u0007\n\n", "text "+E+"]66;s=2;Small\u0007\n", E+"[0m"),
				FormatUtil.convertXMLToANSILines("<h1>Big</h1>text <h2>Small</h2>", kitty));
		ANSIOutputConfig dec = ANSIOutputConfig.builder().width(30).useDECDoubleChars(true).build();
		assertEquals(List.of(E+"#3Big"+E+"[0m", "text"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("<h1>Big</h1>text", dec));
		// Inside a link the heading emits no line of its own, so its reset stays in the line
		assertEquals(List.of(E+"[36m"+E+"#3Big"+E+"[0m", E+"[39mtext"+E+"[0m"),
				FormatUtil.convertXMLToANSILines("<link href=\"http://x\"><h1>Big</h1></link>text", dec));
	}

	//-------------------------------------------------------------------
	@Test
	void emphasisStaysInTheLine() {
		assertEquals("This is "+E+"[3memph"+E+"[0m and more",
				FormatUtil.convertMarkdownToANSI("This is *emph* and more", ANSIOutputConfig.builder().width(30).build()));
	}

	//-------------------------------------------------------------------
	@Test
	void kittyHeadingTakesTheTextOfMarkdownAndXml() {
		ANSIOutputConfig kitty = ANSIOutputConfig.builder().width(30).useKittyTextScaling(true).build();
		String heading = E+"]66;s=3;Big Title\u0007\n\n";
		assertEquals(List.of(heading, "body"), FormatUtil.renderToANSILines(FormatUtil.parseMarkdown("# Big Title\n\nbody"), kitty));
		assertEquals(heading, FormatUtil.convertXMLToANSILines("<h1>Big Title</h1>body", kitty).getFirst());
		assertEquals(heading, FormatUtil.convertXMLToANSILines("<h1>Big <cmd>Title</cmd></h1>body", kitty).getFirst());
	}

	//-------------------------------------------------------------------
	@Test
	void linkClosingsMirrorTheirOpenings() {
		ANSIOutputConfig links = ANSIOutputConfig.builder().width(80).useOSCLinks(true).useMxpLinks(true).build();
		String close = E+"]8;;"+E+"\\";
		assertEquals(E+"[36m"+E+"]8;;http://x"+E+"\\"+E+"[6z<a href=\"http://x\">site"+close+"</a>"+E+"[5z"+E+"[39m",
				FormatUtil.convertMarkdownToANSI("[site](http://x \"look\")", links));
		assertEquals(E+"[36m"+E+"]8;;send:north"+E+"\\"+E+"[6z<send>north"+close+"</send>"+E+"[5z"+E+"[39m "
				+E+"[36m"+E+"]8;;prompt:say"+E+"\\say"+close+E+"[39m"+E+"[0m",
				FormatUtil.convertXMLToANSI("<cmd>north</cmd> <prompt>say</prompt>", links));
	}

	//-------------------------------------------------------------------
	@Test
	void noColorDropsEverySgrSequenceOnly() {
		ANSIOutputConfig noColor = ANSIOutputConfig.builder().width(30).noColor(true).useOSCLinks(true).build();
		assertEquals(List.of("Hall", "Dark hall "+E+"]8;;send:north"+E+"\\north"+E+"]8;;"+E+"\\ is here"),
				FormatUtil.convertXMLToANSILines("<h1>Hall</h1><b>Dark</b> &f123;hall <cmd>north</cmd> is here", noColor));
		ANSIOutputConfig dec = ANSIOutputConfig.builder().width(30).noColor(true).useDECDoubleChars(true).build();
		assertEquals(List.of(E+"#3Hall", "x"), FormatUtil.convertXMLToANSILines("<h1>Hall</h1>x", dec));
	}

}
