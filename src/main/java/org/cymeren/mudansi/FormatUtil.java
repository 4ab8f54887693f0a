/*
 * Offers static entry points that parse XML or Markdown into a TextWithMarkup and render it as
 * ANSI lines or as Markdown. getParser and getFormatter look up implementations through
 * ServiceLoader on every call. The ANSI and Markdown render paths instead use two formatter
 * instances held in static fields and shared by all callers. Methods returning a single String
 * join the formatter's lines with CRLF.
 */
package org.cymeren.mudansi;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ServiceLoader;

public class FormatUtil {

	public final static System.Logger LOGGER = System.getLogger(FormatUtil.class.getPackageName());

	/**
	 * Shared by every ANSI or Markdown render call here instead of being looked up through
	 * getFormatter.
	 */
	private static final OutputFormatterANSI formatterANSI = new OutputFormatterANSI();
	private static final OutputFormatter formatterMarkdown = new OutputFormatterMarkdown();

	//-------------------------------------------------------------------
	/**
	 * Get an existing parser for the parametrized input format or throw an exception
	 */
	public static InputParser getParser(InputParser.InputFormat type) {
		// Providers are reloaded on each call, and the filter calls get() on each provider to
		// compare types. The first match in ServiceLoader order wins, and get() is called once
		// more on it to return the result. If no provider matches, a NoSuchElementException names
		// the format.
		return ServiceLoader
				.load(InputParser.class)
				.stream()
				.filter(prov -> (prov.get().getType()==type))
				.findFirst()
				.orElseThrow(() -> new NoSuchElementException("No "+type+" markup parser"))
				.get();
	}

	//-------------------------------------------------------------------
	/**
	 * Get an existing formatter for the parametrized output format or throw an exception
	 */
	public static OutputFormatter getFormatter(OutputFormatter.OutputFormat type) {
		return ServiceLoader
				.load(OutputFormatter.class)
				.stream()
				.filter(prov -> (prov.get().getType()==type))
				.findFirst()
				.orElseThrow(() -> new NoSuchElementException("No "+type+" output format"))
				.get();
	}

	//-------------------------------------------------------------------
	public static TextWithMarkup parseXML(String xml) {
		return getParser(InputParser.InputFormat.XML).parse(xml);
	}

	//-------------------------------------------------------------------
	public static TextWithMarkup parseMarkdown(String markdown) {
		return getParser(InputParser.InputFormat.MARKDOWN).parse(markdown);
	}

	//-------------------------------------------------------------------
	public static List<String> convertXMLToANSILines(String xml, OutputFormatter.ANSIOutputConfig config) {
		// Throws NoSuchElementException when no XML parser is registered.
		TextWithMarkup parsed = getParser(InputParser.InputFormat.XML).parse(xml);
		return formatterANSI.format(parsed, config);
	}

	//-------------------------------------------------------------------
	public static String convertXMLToANSI(String xml, OutputFormatter.ANSIOutputConfig config) {
		TextWithMarkup parsed = getParser(InputParser.InputFormat.XML).parse(xml);
		// The lines are joined with CRLF, so an empty line list gives an empty string.
		return String.join("\r\n", formatterANSI.format(parsed, config));
	}

	//-------------------------------------------------------------------
	public static String convertMarkdownToANSI(String markdown, OutputFormatter.ANSIOutputConfig config) {
		// Only this converter rejects a null config before parsing starts.
		Objects.requireNonNull(config);
		TextWithMarkup parsed = getParser(InputParser.InputFormat.MARKDOWN).parse(markdown);
		return String.join("\r\n", formatterANSI.format(parsed, config));
	}

	//-------------------------------------------------------------------
	public static String renderToANSI(TextWithMarkup parsed, OutputFormatter.ANSIOutputConfig config) {
		return String.join("\r\n", formatterANSI.format(parsed, config));
	}

	//-------------------------------------------------------------------
	public static List<String> renderToANSILines(TextWithMarkup parsed, OutputFormatter.ANSIOutputConfig config) {
		return formatterANSI.format(parsed, config);
	}

	//-------------------------------------------------------------------
	public static String renderToMarkdown(TextWithMarkup parsed) {
		// The Markdown formatter is called with a null config.
		return String.join("\r\n", formatterMarkdown.format(parsed, null));
	}

	//-------------------------------------------------------------------
	public static String convertXMLToMarkdown(String text) {
		return renderToMarkdown(parseXML(text));
	}

}
