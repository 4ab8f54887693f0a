/*
 * Empty marker interface implemented by output configurations such as ANSIOutputConfig.
 */
package org.cymeren.mudansi;

public interface OutputConfig {
	
}
