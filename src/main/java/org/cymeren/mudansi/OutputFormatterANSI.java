package org.cymeren.mudansi;

import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class OutputFormatterANSI implements OutputFormatter {

	public final static System.Logger logger = System.getLogger(OutputFormatterANSI.class.getPackageName());

	private final static String ESC = "\u001b";
	private final static String BELL = "\u0007";

	@Getter @Setter
	private static class RunVariables {
		Document doc;
		ANSIOutputConfig config;
		List<String> ret = new ArrayList<>();
		LinkedList<Node> nodesInLine = new LinkedList<>();
		int indent;
		boolean preventAutolinebreak;

		/**
		 * Return the length in characters of the current line
		 */
		public int getCurrentLength() {
			int count = 0;
			for (Node node : nodesInLine) {
				switch (node) {
				case Text text -> count+= text.getData().length();
				default -> { }
				}
			}
			return count;
		}

		/**
		 * Return the last text node the current line contains
		 * or NULL, if not existing
		 */
		private Text getLastTextNodeInLine() {
			Text lastTextNode = null;
			for (Node node : nodesInLine) {
				switch (node) {
				case Text text -> lastTextNode = text;
				default -> { }
				}
			}
			return lastTextNode;
		}

		/**
		 * Returns true if the last text node of the current line
		 * is whitespace.
		 */
		public boolean needsCleaning() {
			Text last = getLastTextNodeInLine();
			return last!=null && last.getData().isBlank();
		}

		/**
		 * Remove the last text node in the line, if it exists
		 */
		public void clean() {
			Text last = getLastTextNodeInLine();
			if (last!=null)
				nodesInLine.remove(last);
		}

		public void linebreak() {
			if (!nodesInLine.isEmpty())
				ret.add(lineToString());
			nodesInLine.clear();
			addIndent();
		}

		public void addIndent() {
			if (indent > 0) {
				nodesInLine.add(doc.createTextNode(" ".repeat(indent)));
			}
		}

		private Optional<Text> findPreviousWord(Text space) {
			ListIterator<Node> it = nodesInLine.listIterator(nodesInLine.indexOf(space));
			while (it.hasPrevious()) {
	            switch (it.previous()) {
	            	case Text text-> {
	            		return Optional.of(text);
	            	}
	            	default -> {}
	            }
			}
			return Optional.empty();
		}

		/**
		 * Distribute the given number of additional spaces over the
		 * whitespace of the current line
		 */
		public void justify(int toInsert) {
			logger.log(Level.DEBUG, "Insert {0} spaces for {1}", toInsert, nodesInLine);
			if (toInsert==0 || nodesInLine.isEmpty())
				return;

			// Cut off terminating whitespace
			loop:
				switch (nodesInLine.getLast()) {
				case Text text when text.getData().isBlank()-> {
					toInsert+= text.getData().length();
					nodesInLine.remove(text);
				}
				case Text text when !text.getData().isBlank() -> { }
				default -> {
					// Find a space to remove
					ListIterator<Node> it = nodesInLine.listIterator(nodesInLine.size()-1);
					while (it.hasPrevious()) {
			            switch (it.previous()) {
			            case Text text when text.getData().isBlank() -> {
			            	toInsert+= text.getData().length();
			            	nodesInLine.remove(text);
							break loop;
						}
			            // A word ends the search: only whitespace after the last word is cut off
			            case Text text -> { break loop; }
			            default -> {
			            	continue;
			            }
			            }
					}
				}
			}

			// Find all spaces in line
			List<Text> allSpaces = nodesInLine.stream().filter(n -> n instanceof Text).map(n -> (Text)n).filter(n -> n.getData().isBlank()).toList();
			Map<Text, Text> previousWordBySpace =new HashMap<>();
			for (Text space : allSpaces) {
				Optional<Text> optLast = findPreviousWord(space);
				if (optLast.isPresent()) {
					previousWordBySpace.put(space, optLast.get());
					String text = optLast.get().getData();
					switch (text.charAt(text.length()-1)) {
					case ',':
					case '-':
					case '.':
					case ':':
					case ';':
					case '«':
					case '»':
						space.setData(space.getData()+" ");
						toInsert--;
						logger.log(Level.DEBUG, "Added space after "+optLast.get());
					}
				}
				if (toInsert<1)
					break;
			}


			// Add spaces after longest words
			List<Map.Entry<Text, Text>> list = new ArrayList<>(previousWordBySpace.entrySet());
			Collections.sort(list, new Comparator<Map.Entry<Text, Text>>() {
				public int compare(Map.Entry<Text, Text> o1, Map.Entry<Text, Text> o2) {
					return Integer.compare(o1.getValue().getData().length(), o2.getValue().getData().length());
				}
			});
			Collections.reverse(list);

			while (toInsert>0 && !list.isEmpty()) {
				for (var e : list) {
					Text space = e.getKey();
					space.setData(space.getData()+" ");
					toInsert--;
					logger.log(Level.DEBUG, "Added space after {0} --> ''{1}''", e.getValue(), space.getData());
					if (toInsert==0)
						break;
				}
			}
		}

		public String lineToString() {
			StringBuilder ret = new StringBuilder();
			for (Node child : nodesInLine) {
	            switch (child) {
	                case ProcessingInstruction pi -> {
	                	switch (pi.getTarget()) {
	                	case "ESC"	: ret.append(ESC+pi.getData());break;
	                	case "SGR"	: ret.append(ESC+"["+pi.getData()+"m");break;
	                	case "OSC"	: ret.append(ESC+"]"+pi.getData());break;
	                	case "mxpAStart"	: ret.append(ESC+"[6z<a href=\""+pi.getData()+"\">");break;
	                	case "mxpAEnd"		: ret.append("</a>"+ESC+"[5z");break;
	                	case "mxpSendStart"	: ret.append(ESC+"[6z<send>");break;
	                	case "mxpSendEnd"		: ret.append("</send>"+ESC+"[5z");break;
	                	default:
	                		logger.log(Level.WARNING, "Unsupported PI = "+pi.getTarget()+" | "+pi.getData());
	                	}

	                }
	                case Text text  -> ret.append(text.getData());
	                default -> logger.log(Level.WARNING, "Don''t know how to convert {0}", child);
	            }
			}

			return ret.toString();

		}
	}

	//-------------------------------------------------------------------
	public OutputFormatterANSI() {
	}

	//-------------------------------------------------------------------
	/**
	 * @see org.cymeren.mudansi.OutputFormatter#getType()
	 */
	@Override
	public OutputFormat getType() {
		return OutputFormat.ANSI;
	}

	//-------------------------------------------------------------------
	/**
	 * @see org.cymeren.mudansi.OutputFormatter#format(org.cymeren.mudansi.TextWithMarkup, org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig)
	 */
	@Override
	public List<String> format(TextWithMarkup parsed, ANSIOutputConfig config) {
		Objects.requireNonNull(config);
		Element root = parsed.getParsed().getDocumentElement();
		RunVariables run = new RunVariables();
		run.setDoc(parsed.getParsed());
		run.setConfig(config);

		format(run, root);
		// Without colour, every SGR sequence is taken out of the finished lines
		if (config.isNoColor())
			run.ret.replaceAll(line -> line.replaceAll(ESC+"\\[[0-9;:]*m", ""));

		return run.ret;
	}

	//-------------------------------------------------------------------
	/**
	 * @param run Output from format run
	 * @param  parent Parent element
	 * @return true, if a linebreak happened
	 */
	private boolean format(RunVariables run, Element parent) {
		boolean linebreakHappened = false;
		Document doc = run.doc;
		Objects.requireNonNull(run.config);
		ANSIOutputConfig config = run.config;
		NodeList nl = parent.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
            Node child = nl.item(i);
            switch (child) {
                case ProcessingInstruction pi -> {
                	switch (pi.getTarget()) {
                	case "SGR"	: run.nodesInLine.add(pi); break;
                	case "ESC"	: run.nodesInLine.add(pi); break;
                	case "BR"	: run.ret.add(run.lineToString()); run.nodesInLine.clear();break;
                	default:
                		logger.log(Level.WARNING, "Unsupported PI = "+pi.getTarget()+" | "+pi.getData());
                	}

               }
                case Text text  -> {
                	String toAdd = text.getData();
                	// Shrink whitespace
                	if (!toAdd.isEmpty() && toAdd.isBlank() && config.isTrim()) {
                		toAdd = toAdd.trim();
                		if (toAdd.isEmpty())
                			toAdd = " ";
                		text = doc.createTextNode(toAdd);
                	}
                	int needed = toAdd.length();
                	int existing = run.getCurrentLength();
                	if (existing+needed>config.getWidth()) {
                		logger.log(Level.TRACE, "Line full "+existing+"+"+needed+">"+config.getWidth());
                		// Clean up line before linebreak
                		if (run.needsCleaning()) {
                			run.clean();
                			existing = run.getCurrentLength();
                		}
                		logger.log(Level.TRACE, "before justify: "+run.lineToString().length()+" vs "+run.getCurrentLength());
                		if (config.isJustify()) {
                			run.justify( config.getWidth() - existing );
                		}
                		run.linebreak();
                	}

                	if (run.nodesInLine.isEmpty() && text.getData().isBlank())
                		continue;

                	run.nodesInLine.add(text);
                }
                case Element heading when heading.getNodeName().equals("heading")  -> {
                    int lvl = 1;
                    String text = "NO TEXT";
                    if (heading.hasAttribute("level"))
                    	lvl = Integer.parseInt(heading.getAttribute("level"));
                    if (heading.hasAttribute("text"))
                    	text = heading.getAttribute("text");

                    if (config.isUseKittyTextScaling()) {
                        int scale = switch (lvl) {
                            case 1 -> 3;
                            case 2 -> 2;
                            default -> 1;
                        };
                        run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "66;s="+scale+";"+text+BELL+"\n".repeat(scale-1) ));
                        run.linebreak();
                    } else if (config.isUseDECDoubleChars()) {
                    	run.nodesInLine.add(doc.createProcessingInstruction("ESC", "#3"));
                    	// Inside a link no line is emitted, so the reset stays in the line
                    	if (format(run, heading)) {
                    		String appendTo = run.ret.removeLast();
                    		run.ret.add(appendTo+ESC+"[0m");
                    	} else
                    		run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "0"));
                     } else {
                        run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "1;4"));
                    	if (format(run, heading)) {
                    		String appendTo = run.ret.removeLast();
                    		run.ret.add(appendTo+ESC+"[0m");
                    	} else
                    		run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "0"));
                    }

                }
                case Element bold when bold.getNodeName().equals("bold")  -> {
                	run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "1"));
                	// Reset, in the line when no line was emitted, as inside a link
                	if (format(run, bold)) {
                		String appendTo = run.ret.removeLast();
                		run.ret.add(appendTo+ESC+"[0m");
                	} else
                		run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "0"));
                }
                case Element emph when emph.getNodeName().equals("em")  -> {
                	run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "3"));
                	// Inline: the line goes on after the emphasis, like after a link
                	run.preventAutolinebreak = true;
                	format(run, emph);
                	// Reset
                	run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "0"));
                }
                case Element para when para.getNodeName().equals("para")  -> {
                	logger.log(Level.INFO, "paragraph while in indent {0} with attribute {1}", run.indent, para.getAttribute("indent"));
                	if (para.hasAttribute("indent"))
                	    run.indent = Integer.parseInt(para.getAttribute("indent"));

                	boolean isParaOfListItem = (parent instanceof Element) && (parent.getNodeName().equals("li"));
                	if (!isParaOfListItem)
                		run.addIndent();
                	format(run, para);
                	run.nodesInLine.clear();
                }
                case Element ul when ul.getNodeName().equals("ul")  -> {
                	run.indent = Integer.parseInt(ul.getAttribute("indent"));
                	run.linebreak();
                	format(run, ul);
                	run.nodesInLine.clear();
                }
                case Element li when li.getNodeName().equals("li")  -> {
                	run.indent = Integer.parseInt(li.getAttribute("indent"));
                	// Add bullet point
                	run.nodesInLine.add(doc.createTextNode("* "));
                	format(run, li);
                	run.nodesInLine.clear();
                }
                case Element link when link.getNodeName().equals("link")  -> {
                	run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "36"));
                	String extern  = link.getAttribute("href");
                	String cmd     = link.getAttribute("command");
                	String prompt  = link.getAttribute("prompt");
					if (extern!=null && !extern.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;"+extern+ESC+"\\"));
						if (config.isUseMxpLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("mxpAStart",  extern));
					} else if (prompt!=null && !prompt.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;prompt:"+prompt+ESC+"\\"));
					} else if (cmd!=null && !cmd.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;send:"+cmd+ESC+"\\"));
						if (config.isUseMxpLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("mxpSendStart",  cmd));
					}
					run.preventAutolinebreak = true;
                	format(run, link);
					// Closes only the kind of link that was opened above
					if (extern!=null && !extern.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;"+ESC+"\\"));
						if (config.isUseMxpLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("mxpAEnd",  ""));
					} else if (prompt!=null && !prompt.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;"+ESC+"\\"));
					} else if (cmd!=null && !cmd.isBlank()) {
						if (config.isUseOSCLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("OSC",  "8;;"+ESC+"\\"));
						if (config.isUseMxpLinks())
							run.nodesInLine.add(doc.createProcessingInstruction("mxpSendEnd",  extern));
					}
		        	run.nodesInLine.add(doc.createProcessingInstruction("SGR",  "39"));
                }
                default -> throw new IllegalArgumentException("Unexpected value: " + child+" / "+child.getClass());
            }
		}
		if (!run.nodesInLine.isEmpty() && !run.preventAutolinebreak) {
			run.linebreak();
			linebreakHappened = true;
		}
		run.preventAutolinebreak = false;
		return linebreakHappened;
	}

}
