/*
 * Defines the contract for turning a parsed TextWithMarkup into output lines, together with the
 * ANSI settings passed to each format call. ANSIOutputConfig is a Lombok bean with getters,
 * setters, toString and a builder, and its clone copies all eight fields into a new instance.
 */
package org.cymeren.mudansi;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

public interface OutputFormatter {
	
	public enum OutputFormat {
		ANSI,
		MARKDOWN,
		OTHER,
		;
	}

	//-------------------------------------------------------------------
	/**
	 * Return the format this formatter is for
	 */
	public OutputFormat getType();

	//-------------------------------------------------------------------
	/**
	 * Format the parsed text into output lines
	 */
	public List<String> format(TextWithMarkup parsed, ANSIOutputConfig cfg);

	//--------------------------------------------------------------------
	@Getter
	@Setter
	@ToString
	@Builder
	public static class ANSIOutputConfig implements OutputConfig, Cloneable {
		private int width;
		private boolean justify;
		private boolean trim;
		private boolean noColor;
		private boolean useMxpLinks;
		private boolean useOSCLinks;
		private boolean useDECDoubleChars;
		private boolean useKittyTextScaling;
		@Override
		public ANSIOutputConfig clone() {
			// Relies on the all-args constructor that @Builder generates in field declaration
			// order, so adding or reordering a field means changing this call.
			return new ANSIOutputConfig(width, justify, trim, noColor, useMxpLinks, useOSCLinks, useDECDoubleChars, useKittyTextScaling);
		}
	}

}
