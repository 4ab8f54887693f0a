/*
 * Turns a markup fragment into a DOM tree that TextWithMarkup carries along with the source
 * string. The fragment can hold tags such as b, red, link or h1 and entities such as &f196;. It is
 * wrapped in a root element and read as StAX events: formatting tags become SGR or BR processing
 * instructions, while cmd, prompt, link, h1 and h2 open child elements. A current node and a text
 * buffer act as a stack, since each opened element stores its parent and the parent's buffer as
 * user data and its end tag restores them. Character data goes both into that buffer and, split up
 * by process, into text nodes.
 */
package org.cymeren.mudansi;

import java.io.StringReader;
import java.lang.System.Logger.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InputParserXML implements InputParser {

	/**
	 * Namespace-aware DOM builder, used here only to create one empty Document per parse call.
	 */
	private static DocumentBuilder builder;
	private static XMLInputFactory inputFactory = XMLInputFactory.newInstance();

	static {
		try {
			builder = DocumentBuilderFactory.newNSInstance().newDocumentBuilder();
			inputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
			// Leaving entity references unreplaced makes the reader report them as EntityReference
			// events, which the colour and SGR entity handling in parse relies on.
			inputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Kind of run currently held in the buffer of process: whitespace or other characters.
	 */
	private enum Type {
		TEXT,
		SPACE,
		;
	}
	
	/**
	 * User-data key for the node to return to when an element's end tag is seen.
	 */
	private static final String KEY_PARENT = "parent";
	/**
	 * User-data key for the text buffer that was active before the element opened.
	 */
	private static final String KEY_TEXT = "text";

	private final static System.Logger logger = System.getLogger("mud.ansi");
	
	/**
	 * Entity names for 256-colour codes are f or b followed by exactly three digits, e.g. f196;
	 * the SGR pattern takes sgr followed by any number of digits, including none.
	 */
	private static Pattern PATTERN_FOREGROUND_256 = Pattern.compile("f(\\d{3})");
	private static Pattern PATTERN_BACKGROUND_256 = Pattern.compile("b(\\d{3})");
	private static Pattern PATTERN_SGR            = Pattern.compile("sgr(\\d*)");
	
	//-------------------------------------------------------------------
	/**
	 * @see org.cymeren.mudansi.InputParser#getType()
	 */
	@Override
	public InputFormat getType() {
		return InputFormat.XML;
	}

	//-------------------------------------------------------------------
	/**
	 * @see org.cymeren.mudansi.InputParser#parse(java.lang.String)
	 */
	@Override
	public TextWithMarkup parse(String xml) {
		XMLEventReader evRd;
		try {
			// The wrapper gives the fragment a single document element, so bare text or several
			// top-level tags still parse, and its start tag is what creates the root node below.
			evRd = inputFactory.createXMLEventReader(new StringReader("<root>"+xml+"</root>"));
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
		Document doc = builder.newDocument();
		Node current = null;
		// Collects the character data of the element being built; it is swapped for a new buffer
		// whenever a link or heading opens.
		StringBuffer textBuf = new StringBuffer();
		
		XMLEvent ev = null;
		try {
			while (evRd.hasNext()) {
				ev=evRd.nextEvent();
				logger.log(Level.TRACE, "{0} / {1}", ev, ev.getClass());
				// Pattern-matching switch on the event's class; event kinds not listed, such as
				// comments, fall to the empty default.
				switch (ev) {
				case StartDocument startDoc:
					logger.log(Level.DEBUG, "New document with encoding {0}", startDoc.getCharacterEncodingScheme());
					break;
				case EndDocument endDoc:
					// Terminate with reset SGR
					current.appendChild(doc.createProcessingInstruction("SGR","0"));
					break;
				case StartElement startEv:
					  // Only the lower-cased local name is compared, so <B> and <b> act the same
					  // and any namespace prefix is ignored.
					  String tag = startEv.getName().getLocalPart().toLowerCase();
					  switch (tag) {
				        case "root": {
			    		  current = doc.createElement("root");
			    		  // The root has no KEY_PARENT, so it must never be popped.
			    		  current.setUserData(KEY_TEXT, textBuf, null);
			    		  doc.appendChild(current);
		    		  }
				          break;
	        		  //-----------------------------------------------------
				      case "b":
			    		  // Each simple formatting tag appends one SGR instruction whose data is
			    		  // the ANSI parameter, e.g. 1 for bold or 34 for blue, and its end tag
			    		  // appends the code that undoes it.
			    		  current.appendChild(doc.createProcessingInstruction("SGR", "1"));
				          break;
				      case "black":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "30"));
				          break;
				      case "blink":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "5"));
				          break;
				      case "blue":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "34"));
				          break;
				      case "br":
				    	  current.appendChild(doc.createProcessingInstruction("BR", null));
				          break;
				      case "cyan":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "36"));
				          break;
				      case "f":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "2"));
				          break;
				      case "green":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "32"));
				          break;
				      case "h1": {
			    		  // Headings open a child element the same way links do, and the text
			    		  // inside is copied into its text attribute at the end tag.
			    		  Element head = doc.createElement("heading");
			    		  head.setAttribute("level", "1");
			    		  head.setUserData(KEY_PARENT, current, null);
			    		  head.setUserData(KEY_TEXT, textBuf, null);
			    		  current.appendChild(head);
			    		  current = head;
			    		  textBuf = new StringBuffer();
		    		  }
				          break;
				      case "h2": {
			    		  Element head = doc.createElement("heading");
			    		  head.setAttribute("level", "2");
			    		  head.setUserData(KEY_PARENT, current, null);
			    		  head.setUserData(KEY_TEXT, textBuf, null);
			    		  current.appendChild(head);
			    		  current = head;
			    		  textBuf = new StringBuffer();
		    		  }
				          break;
				      case "i":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "3"));
				          break;
				      case "cmd":
				      case "prompt": {
				    	  // cmd and prompt both produce a link element; only the attribute written
				    	  // at the end tag differs.
				    	  Element cmd = doc.createElement("link");
				    	  cmd.setUserData(KEY_PARENT, current, null);
				    	  cmd.setUserData(KEY_TEXT, textBuf, null);
				    	  current.appendChild(cmd);
						  current = cmd;
						  textBuf = new StringBuffer();
					  }
				          break;
					  case "link": {
				    	  Element link = doc.createElement("link");
				    	  link.setUserData(KEY_PARENT, current, null);
				    	  link.setUserData(KEY_TEXT, textBuf, null);
						  // href is copied only when present.
						  if (startEv.getAttributeByName(QName.valueOf("href"))!=null)
							  link.setAttribute("href", startEv.getAttributeByName(QName.valueOf("href")).getValue());
				    	  current.appendChild(link);
						  current = link;
						  textBuf = new StringBuffer();
					  }
				          break;
				      case "magenta":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "35"));
				          break;
				      case "n":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "7"));
				          break;
				      case "red":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "31"));
				          break;
				      case "reset":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "0"));
				    	  break;
				      case "strike":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "9"));
				          break;
				      case "u":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "4"));
				          break;
				      case "white":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "37"));
				          break;
				      case "yellow":
				    	  current.appendChild(doc.createProcessingInstruction("SGR", "33"));
				          break;
				      default:
				    	  logger.log(Level.INFO, "Don''t know what to do with tag \u001B[1m{0}\u001B[0m", tag);
				    	  if ("speak".equals(tag)) {
				    		  current.appendChild(doc.createTextNode("<speak><prosody pitch=\"1.0\">Now I'm speaking a</prosody><prosody pitch=\"2.0\">bit</prosody>"+
						    		  "  higher.</speak>"));
				    	  }
				      }
					break;
				case EndElement endEv:
					  // End tags without a case here, such as those of unknown tags, only log and emit nothing.
					  tag = endEv.getName().getLocalPart().toLowerCase();
					  switch (tag) {
				      case "root":
				    	  // Root is never popped, so current stays on it for the reset instruction
				    	  // added at EndDocument.
				    	  break;
				      case "br":
				    	  // No op in DOM
				          break;
	        		  //-----------------------------------------------------
				      case "b":
				      case "f":
				          // 22 means normal intensity, undoing the 1 or 2 from the start tag.
				          current.appendChild(doc.createProcessingInstruction("SGR","22"));
				          break;
				      case "blink":
				          current.appendChild(doc.createProcessingInstruction("SGR","25"));
				          break;
				      case "i":
				          current.appendChild(doc.createProcessingInstruction("SGR","23"));
				          break;
				      case "black": 
				      case "blue": 
				      case "cyan": 
				      case "green": 
				      case "magenta": 
				      case "red": 
				      case "yellow": 
				      case "white": 
				          // 39 restores the default foreground, whichever colour tag is closing.
				          current.appendChild(doc.createProcessingInstruction("SGR","39"));
				          break;
				      case "cmd": {
				  		logger.log(Level.TRACE, "cmd ended "+current.getUserData(KEY_PARENT));
				  		logger.log(Level.TRACE, "Text was "+textBuf);
				    	  ((Element)current).setAttribute("command", textBuf.toString());
						  // This pops back to the parent. The buffer restored is the one stored
						  // under KEY_TEXT on this element, the parent's, and takes this text too.
						  textBuf = ((StringBuffer) current.getUserData(KEY_TEXT)).append(textBuf);
						  current = (Node)current.getUserData(KEY_PARENT);
				    	  break;
					  }
				    case "prompt": {
				  		logger.log(Level.TRACE, "prompt ended "+current.getUserData(KEY_PARENT));
				  		logger.log(Level.TRACE, "Text was "+textBuf);
				    	  ((Element)current).setAttribute("prompt", textBuf.toString());
						  textBuf = ((StringBuffer) current.getUserData(KEY_TEXT)).append(textBuf);
						  current = (Node)current.getUserData(KEY_PARENT);
				    	  break;
					  }
					  case "link": {
					  		logger.log(Level.TRACE, "link ended "+current.getUserData(KEY_PARENT));
					  		logger.log(Level.TRACE, "Text was "+textBuf);
					    	  ((Element)current).setAttribute("command", textBuf.toString());
							  textBuf = ((StringBuffer) current.getUserData(KEY_TEXT)).append(textBuf);
							  current = (Node)current.getUserData(KEY_PARENT);
					    	  break;
						  }
				      case "h1": 
				      case "h2": {
					  		logger.log(Level.TRACE, "cmd ended "+current);
					  		logger.log(Level.TRACE, "Text was "+textBuf);
					    	  ((Element)current).setAttribute("text", textBuf.toString());
							  current = (Node)current.getUserData(KEY_PARENT);
							  textBuf = new StringBuffer();
					    	  break;
						  }
				            
				      case "n":
				          // 27, 29 and 24 turn off the reverse, strike-through and underline set
				          // by the n, strike and u start tags.
				          current.appendChild(doc.createProcessingInstruction("SGR","27"));
				          break;
				      case "reset":
				    	  current.appendChild(doc.createProcessingInstruction("SGR","0"));
				          break;
				      case "strike":
				    	  current.appendChild(doc.createProcessingInstruction("SGR","29"));
				          break;
				      case "u":
				    	  current.appendChild(doc.createProcessingInstruction("SGR","24"));
				          break;

				        
				      default:
				    	  logger.log(Level.INFO, "Don''t know what to do with end tag \u001B[1m{0}\u001B[0m", tag);
				      }
					break;
				case Characters charEv:
					// The same text goes into the buffer, for the command, prompt and heading
					// attributes, and into the tree as text nodes.
					textBuf.append( charEv.getData() );
					process(charEv.getData(), doc, current);
					break;
				case EntityReference entityEv: {
					String name = entityEv.getName();
					Matcher fg = PATTERN_FOREGROUND_256.matcher(name);
					if (name.startsWith("f") && fg.matches()) {
		    			// E.g. &f196; yields SGR 38;5;196, a 256-colour foreground, and &b021;
		    			// yields 48;5;021 for the background.
		    			current.appendChild(doc.createProcessingInstruction("SGR","38;5;"+fg.group(1)));
		    			break;
					} 
					Matcher bg = PATTERN_BACKGROUND_256.matcher(name);
					if (name.startsWith("b") && bg.matches()) {
		    			current.appendChild(doc.createProcessingInstruction("SGR","48;5;"+bg.group(1)));
		    			break;
					}
					
					Matcher sgr = PATTERN_SGR.matcher(name);
					if (name.startsWith("sgr") && sgr.matches()) {
		    			// &sgr1; passes 1 through as the parameter, and &sgr; passes an empty
		    			// parameter string.
		    			current.appendChild(doc.createProcessingInstruction("SGR",sgr.group(1)));
		    			break;
					}
					
					logger.log(Level.WARNING,"Unknown entity {0}", name);
					break;
				}
				default:
					// Nothing to be done
				}
			}
		} catch (Exception e) {
			// Any failure while reading events is only logged, and the document built so far is
			// still returned.
			logger.log(Level.ERROR, "Error parsing: "+e.toString()+"\n"+xml, e);
		}
		
		return new TextWithMarkup(xml, doc);
	}
	
	static void process(String content, Document doc, Node current) {
		// A lone newline adds nothing. Other content is split into alternating runs of whitespace
		// and non-whitespace, each appended as its own text node, with every newline dropped; for
		// example "ab  c\nd" gives the nodes "ab", "  " and "cd".
		if (content.equals("\n")) return;
		// Works on UTF-16 units, so a supplementary character is handled as two chars.
		int[] chars = content.chars().toArray();
		StringBuffer buf = new StringBuffer();
		Type last = null;
		for (int i=0; i<chars.length; i++) {
			// Skipping here joins text across line breaks, as with c and d in the example above.
			if (chars[i]=='\n') continue;
			if (Character.isWhitespace(chars[i])) {
				if (last==null) { 
					// Remember space
					if (chars[i]=='\n') {
						if (buf.isEmpty())
						buf.append(' ');
					} else
						buf.append((char)chars[i]);
					last = Type.SPACE;
				} else if (last==Type.SPACE) {
					// Keep appending space
					if (chars[i]!='\n')
						buf.append((char)chars[i]);
				} else if (last==Type.TEXT) {
					// Emit text and store whitespace
					current.appendChild(doc.createTextNode(buf.toString()));
					buf.delete(0, buf.length());
					buf.append((char)chars[i]);
					last = Type.SPACE;
				}
			} else {
				if (last==null) { 
					// Remember char
					buf.append((char)chars[i]);
					last = Type.TEXT;
				} else if (last==Type.TEXT) {
					// Keep appending text
					buf.append((char)chars[i]);
				} else if (last==Type.SPACE) {
					// Emit space and store text
					current.appendChild(doc.createTextNode(buf.toString()));
					buf.delete(0, buf.length());
					buf.append(Character.toChars( chars[i]));
					last = Type.TEXT;
				}
			}
		}
		// The last run is always emitted, so an empty string, or one made only of newlines, adds
		// one empty text node.
		current.appendChild(doc.createTextNode(buf.toString()));
	}
	

}
