package org.cymeren.mudansi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig;
import org.junit.jupiter.api.Test;

/**
 * The rules of the ANSI formatter: wrapping, justify, trim and the heading forms.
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
	}

}
