package org.cymeren.mudansi;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@AllArgsConstructor
public class TextWithMarkup {
	@Getter
	private String unparsed;
	@Getter
	private Document parsed;

	//-------------------------------------------------------------------
	public TextWithMarkup append(TextWithMarkup description) {
		// Appends the other text after a newline and moves its top-level nodes under this root;
		// returns this for chaining.
		this.unparsed += "\n"+description.unparsed;
		NodeList children = description.parsed.getDocumentElement().getChildNodes();
		// adoptNode removes each child from the live list, so the first one is always the next.
		while (children.getLength()>0) {
			Node child = children.item(0);
			Node adopted = this.parsed.adoptNode(child);
			parsed.getDocumentElement().appendChild(adopted);
		}
		return this;
	}

}
