package org.cymeren.ansi;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Stand-in for libansi's ANSIOutputStream: a plain wrapper that passes every byte on to the
 * given stream.
 */
public class ANSIOutputStream extends FilterOutputStream {

	//-------------------------------------------------------------------
	public ANSIOutputStream(OutputStream out) {
		super(out);
	}

}
