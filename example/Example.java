import org.cymeren.mudansi.FormatUtil;
import org.cymeren.mudansi.OutputFormatter.ANSIOutputConfig;

/**
 * Prints the ANSI lines for a text given on the command line:
 * Example.java xml|markdown TEXT
 */
public class Example {

	public static void main(String[] args) {
		ANSIOutputConfig config = ANSIOutputConfig.builder().width(40).build();
		if ("markdown".equals(args[0]))
			System.out.println(FormatUtil.convertMarkdownToANSI(args[1], config));
		else
			System.out.println(FormatUtil.convertXMLToANSI(args[1], config));
	}

}
