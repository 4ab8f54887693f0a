package org.cymeren.mudansi;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Writes the intermediate DOM back as the Markdown that InputParserMarkdown reads: headings,
 * paragraphs, bullet lists, emphasis, links, colour codes and line breaks.
 */
public class OutputFormatterMarkdown implements OutputFormatter {

	//-------------------------------------------------------------------
	/**
	 * @see org.cymeren.mudansi.OutputFormatter#getType()
	 */
	@Override
	public OutputFormat getType() {
		return OutputFormat.MARKDOWN;
	}

	//-------------------------------------------------------------------
	/**
	 * The config is not needed and may be null.
	 * @see org.cymeren.mudansi.OutputFormatter#format(org.cymeren.mudansi.TextWithMarkup, org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig)
	 */
	@Override
	public List<String> format(TextWithMarkup parsed, ANSIOutputConfig cfg) {
		List<String> ret = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		NodeList nl = parsed.getParsed().getDocumentElement().getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			List<String> block = new ArrayList<>();
			switch (nl.item(i)) {
			case Element heading when heading.getNodeName().equals("heading") ->
				block.add("#".repeat(Integer.parseInt(heading.getAttribute("level")))+" "+content(heading));
			case Element para when para.getNodeName().equals("para") -> block.add(content(para));
			case Element ul when ul.getNodeName().equals("ul") -> list(ul, "", block);
			// Text at the root is one paragraph up to the next block
			case Node node -> text.append(inline(node));
			}
			if (!block.isEmpty()) {
				addBlock(ret, List.of(text.toString()));
				text.setLength(0);
				addBlock(ret, block);
			}
		}
		addBlock(ret, List.of(text.toString()));
		return ret;
	}

	//-------------------------------------------------------------------
	/**
	 * Blocks are separated by one empty line; blank ones are left out
	 */
	private static void addBlock(List<String> ret, List<String> block) {
		if (String.join("", block).isBlank())
			return;
		if (!ret.isEmpty())
			ret.add("");
		ret.addAll(block);
	}

	//-------------------------------------------------------------------
	/**
	 * One line per item, a nested list indented under its item
	 */
	private void list(Element ul, String indent, List<String> lines) {
		NodeList items = ul.getChildNodes();
		for (int i=0; i<items.getLength(); i++) {
			Node li = items.item(i);
			lines.add(indent+"* "+content(li));
			NodeList nested = li.getChildNodes();
			for (int j=0; j<nested.getLength(); j++)
				if (nested.item(j) instanceof Element sub && sub.getNodeName().equals("ul"))
					list(sub, indent+"  ", lines);
		}
	}

	//-------------------------------------------------------------------
	private String content(Node parent) {
		StringBuilder ret = new StringBuilder();
		NodeList nl = parent.getChildNodes();
		for (int i=0; i<nl.getLength(); i++)
			ret.append(inline(nl.item(i)));
		return ret.toString();
	}

	//-------------------------------------------------------------------
	private String inline(Node node) {
		return switch (node) {
		case Text text -> text.getData();
		case ProcessingInstruction pi when pi.getTarget().equals("BR") -> "<br/>";
		case ProcessingInstruction pi when pi.getTarget().equals("SGR") -> colorCode(pi.getData());
		case Element em when em.getNodeName().equals("em") -> "*"+content(em)+"*";
		case Element link when link.getNodeName().equals("link") -> {
			String href = link.getAttribute("href");
			String cmd  = link.getAttribute("command");
			yield "["+content(link)+"]("+(href.isBlank() ? "\"\"" : href)+(cmd.isBlank() ? "" : " \""+cmd+"\"")+")";
		}
		// Nested lists are written by list()
		case Element ul when ul.getNodeName().equals("ul") -> "";
		default -> content(node);
		};
	}

	//-------------------------------------------------------------------
	/**
	 * InputParserMarkdown ends the code of &sgr at the first semicolon, so the 256-colour forms
	 * go back to the &fg and &bg codes that give them
	 */
	private static String colorCode(String sgr) {
		if (sgr.startsWith("38;5;"))
			return "&fg"+sgr.substring(5)+";";
		if (sgr.startsWith("48;5;"))
			return "&bg"+sgr.substring(5)+";";
		return "&sgr"+sgr+";";
	}

}
