/*
 * Wraps an SGR code string as a commonmark node so it can sit in a node tree; its accept ignores
 * the visitor, so visiting stops here.
 */
package org.cymeren.mudansi;

import lombok.Getter;
import lombok.ToString;

import org.commonmark.node.Node;
import org.commonmark.node.Visitor;

@ToString
class SGR extends Node {

	@Getter
	private String code;
	
	//-------------------------------------------------------------------
	public SGR(String code) {
		// Stored as given, with no check on content or null.
		this.code = code;
	}

	//-------------------------------------------------------------------
	/**
	 * @see org.commonmark.node.Node#accept(org.commonmark.node.Visitor)
	 */
	@Override
	public void accept(Visitor visitor) {
	}

}
