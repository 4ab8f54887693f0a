/*
 * Inline commonmark node holding a color code and whether it sets the background; accept ignores
 * visitors.
 */
package org.cymeren.mudansi;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.commonmark.node.Node;
import org.commonmark.node.Visitor;

@AllArgsConstructor @ToString
class Color extends Node {
	
	@Getter private boolean background;
	@Getter private String color;

	@Override
	public void accept(Visitor visitor) {
	}

}
