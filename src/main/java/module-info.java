module org.cymeren.mudansi {
	
	exports org.cymeren.mudansi;
	
	requires org.cymeren.libansi;
	requires lombok;
	requires org.commonmark;
	requires java.xml;

	uses     org.cymeren.mudansi.InputParser;
	uses     org.cymeren.mudansi.OutputFormatter;

	// These registrations let FormatUtil find each parser and formatter through
	// ServiceLoader by its format type.
	provides org.cymeren.mudansi.InputParser with org.cymeren.mudansi.InputParserMarkdown, 
												 org.cymeren.mudansi.InputParserXML,
												 org.cymeren.mudansi.InputParserPlain;
	provides org.cymeren.mudansi.OutputFormatter with org.cymeren.mudansi.OutputFormatterANSI,
													 org.cymeren.mudansi.OutputFormatterMarkdown;
}
