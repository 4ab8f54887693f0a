/*
 * Parses Markdown with commonmark, extended with inline color codes, and converts the resulting
 * node tree into a W3C DOM that is paired with the source text in a TextWithMarkup.
 * convertToIntermediate walks the tree recursively. It maps headings, paragraphs, emphasis, lists
 * and links to elements. It turns strong emphasis, colors, SGR codes, some inline HTML and hard
 * breaks into SGR or BR processing instructions. Each parse gets its own RenderContext holding the
 * target document and the current list indent, while the commonmark parser and DOM builder are
 * static and shared.
 */
package org.cymeren.mudansi;

import java.lang.System.Logger.Level;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.commonmark.Extension;
import org.commonmark.node.BulletList;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InputParserMarkdown implements InputParser {

	/**
	 * Per-parse state: the document being built and an indent that grows by 2 for each enclosing
	 * bullet list.
	 */
	private static class RenderContext {
		Document doc;
		int indent = 0;
	}

	public final static System.Logger LOGGER = System.getLogger(InputParserMarkdown.class.getPackageName());

	private static DocumentBuilder builder;

	private static Parser parser;

	//-------------------------------------------------------------------
	static {
		// One object serves as both the extension and the inline content parser factory, so "&fg",
		// "&bg" and "&sgr" codes are recognized.
		MyColorExtension color = new MyColorExtension();
		List<Extension> ext = List.of(color);
		parser = Parser.builder()
				.extensions(ext)
				.customInlineContentParserFactory(color)
				.build();
		try {
			builder = DocumentBuilderFactory.newNSInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------------
	public InputParser.InputFormat getType() { return InputParser.InputFormat.MARKDOWN; }

	//-------------------------------------------------------------------
	public TextWithMarkup parse(String markdown) {
		Node markdownDoc = parser.parse(markdown);

		RenderContext context = new RenderContext();
		context.doc = builder.newDocument();

		// Starting at the commonmark Document node adds a "root" element directly under the DOM
		// document.
		convertToIntermediate(markdownDoc, context, context.doc);

		return new TextWithMarkup(markdown, context.doc);
	}

	//-------------------------------------------------------------------
	private void convertToIntermediate(Node node, RenderContext context, org.w3c.dom.Node parentNode) {
		LOGGER.log(Level.DEBUG, "{0} / {1} / parent={2}", node.getClass(), node, parentNode);
		Document doc = context.doc;

		// Pattern cases pick the conversion by node type. The custom Color and SGR nodes have
		// their own cases, and anything unmatched reaches default.
		switch (node) {

		case org.commonmark.node.Document mdDoc    -> {
			Element root = doc.createElement("root");
			parentNode.appendChild(root);
			iterateChildren(mdDoc, context, root);
		}

		case Heading heading -> {
			int level = heading.getLevel();
			Element created = doc.createElement("heading");
			created.setAttribute("level", String.valueOf(level));
			parentNode.appendChild(created);
			iterateChildren(heading, context, created);
			// The formatter reads the heading's plain text from "text", as InputParserXML sets it.
			created.setAttribute("text", created.getTextContent());
		}

		case Paragraph para    -> {
			Element created = doc.createElement("para");
			// The indent reflects list nesting. A paragraph inside an item of one top-level bullet
			// list gets indent 2.
			created.setAttribute("indent", String.valueOf(context.indent));
			parentNode.appendChild(created);
			for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
				convertToIntermediate(child, context, created);
		}

		case Emphasis emph -> {
			Element created = doc.createElement("em");
			parentNode.appendChild(created);
			iterateChildren(emph, context, created);
		}

		// Strong emphasis adds no element. Its children go into the same parent, bracketed by SGR
		// instructions: ** opens with 1 and closes with 22, and __ opens with 21 and closes with
		// 24, so colors around them stay.
		case StrongEmphasis strong -> {
			LOGGER.log(Level.DEBUG, "Type of emphasis: "+strong.getOpeningDelimiter());
			switch (strong.getOpeningDelimiter()) {
			case "**":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "1"));
				break;
			case "__":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "21"));
				break;
			default:
				LOGGER.log(Level.WARNING, "Unsupported strong emphasis: "+strong.getOpeningDelimiter());
			}
			iterateChildren(strong, context, parentNode);
			switch (strong.getClosingDelimiter()) {
			case "**":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "22"));
				break;

			case "__":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "24"));
				break;
			}

		}

		case Text text -> {
			// The literal text goes to InputParserXML.process together with the current parent.
			InputParserXML.process(text.getLiteral(), doc, parentNode);
		}

		case HtmlInline html -> {
			// Matching is on the lowercased literal, so "<BR/>" and "<Cyan>" match, but other
			// spellings such as "<br>" fall to the warning. 36 and 39 are the ANSI cyan and
			// default foreground codes.
			switch (html.getLiteral().toLowerCase()) {
			case "<br/>":
				parentNode.appendChild(doc.createProcessingInstruction("BR", null));
				break;
			case "<cyan>":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "36"));
				break;
			case "</cyan>":
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "39"));
				break;
			default:
				LOGGER.log(Level.WARNING, "Not handled HTMLInline: "+html.getLiteral());
			}
		}

		case Color color -> {
			// Codes use the 256-color form, for example Color(true, "21") becomes SGR "48;5;21".
			if (color.isBackground())
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "48;5;"+color.getColor()));
			else
				parentNode.appendChild(doc.createProcessingInstruction("SGR", "38;5;"+color.getColor()));
		}

		case SGR sgr -> {
			parentNode.appendChild(doc.createProcessingInstruction("SGR", sgr.getCode()));
		}

		case HardLineBreak hlb     -> {
			parentNode.appendChild(doc.createProcessingInstruction("BR", null));
		}
		
		case SoftLineBreak slb     -> {
			// A soft break becomes one space, so wrapped source lines join into the same paragraph
			// text.
			parentNode.appendChild(doc.createTextNode(" "));
		}

		case BulletList blist -> {
			Element created = doc.createElement("ul");
			created.setAttribute("indent", String.valueOf(context.indent));
			parentNode.appendChild(created);
			// Children see the deeper indent, and it is restored afterwards so later siblings keep
			// the outer value. For example, ul gets indent 0 and its li and paragraphs get 2.
			context.indent +=2;
			for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
				convertToIntermediate(child, context, created);
			context.indent-=2;
		}

		case ListItem li -> {
			Element created = doc.createElement("li");
			created.setAttribute("indent", String.valueOf(context.indent));
			parentNode.appendChild(created);
			for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
				convertToIntermediate(child, context, created);
		}

		case Link link -> {
			Element created = doc.createElement("link");
			LOGGER.log(Level.WARNING, "Link destination: "+link.getDestination());
			LOGGER.log(Level.WARNING, "Link title      : "+link.getTitle());
			// An attribute is set only for a non-blank value that is not literally two double
			// quotes, and the title is stored as "command".
			if (link.getDestination()!=null && !link.getDestination().isBlank() && !"\"\"".equals(link.getDestination()))
				created.setAttribute("href", link.getDestination());
			if (link.getTitle()!=null && !link.getTitle().isBlank() && !"\"\"".equals(link.getTitle()))
				created.setAttribute("command", link.getTitle());
			parentNode.appendChild(created);
			for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
				convertToIntermediate(child, context, created);
		}

		// HTML blocks are logged and dropped, and their children are not visited.
		case HtmlBlock htmlBlock -> LOGGER.log(Level.WARNING, "HtmlBlock: "+htmlBlock.getLiteral());

		default      ->  {
			LOGGER.log(Level.WARNING, "Not handled: "+node);
			// Unknown nodes add no element, but their children are converted into the same parent
			// so their text is kept.
			for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
				convertToIntermediate(child, context, parentNode);
		}
		}

	}

	//-------------------------------------------------------------------
	private void iterateChildren(Node node, RenderContext context, org.w3c.dom.Node parentNode) {
		for (Node child=node.getFirstChild(); child!=null; child=child.getNext())
			convertToIntermediate(child, context, parentNode);
	}

}
