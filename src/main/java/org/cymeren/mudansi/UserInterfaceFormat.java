/*
 * Declares two steps that write to an ANSIOutputStream: a set-up step and one that sends a room
 * description already split into lines.
 */
package org.cymeren.mudansi;

import java.io.IOException;
import java.util.List;

import org.cymeren.ansi.ANSIOutputStream;

public interface UserInterfaceFormat {

	public void initialize(ANSIOutputStream out) throws IOException;

	public void sendRoomDescription(ANSIOutputStream out, List<String> lines) throws IOException;

}
