/*
 * Command-line driver that turns arguments, or the tokens of script files, into a sequence of
 * commands that set variables and options, print text, evaluate XQL or XPath queries against
 * resolved documents, and create or edit PDOM stores. main hands the argument array to process,
 * which expands %name% references in each token, matches the interned command against literals and
 * consumes that command's operands; execute tokenizes a script and feeds it back into process.
 * Commands share static state: the variables table, the output stream, the chosen serializer
 * factory, the parser flags, the namespace prefix table and, for PDOM commands, the helper and its
 * current PDOM. Every error path prints a banner and a message to standard error and ends the JVM
 * with status 1, so no error call returns.
 */
package com.britelin;

import com.britelin.ds.DataServerFactory;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.ds.fds.SharedFileDataCache;
import com.britelin.ds.fds.i;
import com.britelin.info.License;
import com.britelin.jaxp.DefaultPrefixResolver;
import com.britelin.jaxp.QueryProcessor;
import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.jaxp.URIResolver;
import com.britelin.pdom.PDOM;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.SharedNodePageCache;
import com.britelin.util.c;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static members; static fields are initialized in textual order, so each feature flag
 * below is computed after the processor or helper it tests.
 */
public class run {

    /**
     *  URI resolver
     */
    static URIResolver uriResolver
	= URIResolver.newInstance();

    /**
     *  XML namespace prefix resolver table
     */
    static DefaultPrefixResolver prefixResolver
	= new DefaultPrefixResolver();

    /**
     *  Variables currently defined
     */
    static Hashtable variables
	= new Hashtable();
    
    /**
     *  Serializer control
     */
    static OutputStream output
	= System.out;
    /**
     * Diagnostics, banners and help text go to this stream, while query results go to output;
     * print, info and fds:info write to System.out.
     */
    static PrintStream err
	= System.err;
    /**
     * Both factories are kept so that out:encoding and out:indent configure each of them;
     * serializerFactory points at whichever one out:type selected and starts as the XML factory.
     */
    static SerializerFactory htmlSerializerFactory;
    static SerializerFactory xmlSerializerFactory;
    static SerializerFactory serializerFactory;
    static {
	try {
	    xmlSerializerFactory = SerializerFactory.newInstance("XML");
	    serializerFactory = xmlSerializerFactory;
	    htmlSerializerFactory = SerializerFactory.newInstance("HTML");
	} catch (Exception ex) {
	    // error exits the JVM, so a failure creating either factory stops the program during class
	    // initialization.
	    error(ex);
	}
    }

    /**
     *  Default behavior of XML parser
     */
    static boolean namespaceAware;
    /**
     * Applied to the document builder before each query and to the PDOM parser before each
     * pdom:create; the static block of PDOMHelperImpl overwrites both defaults from its SAX parser
     * factory.
     */
    static boolean validating;

    /**
     *  Query Processors
     */
    static QueryProcessor xqlProcessor
	= QueryProcessor.newInstance("XQL");
    static QueryProcessor xpathProcessor
	= QueryProcessor.newInstance("XPath");

    /**
     *  PDOM helper (optional)
     */
    static PDOMHelper pdomHelper
	= (PDOMHelper) c.do_("com.britelin.run$PDOMHelperImpl");

    /**
     *  Feature availability
     */
    static boolean xqlEnabled
	= (xqlProcessor != null);
    /**
     * Each flag is true only when its instance is non-null; commands and options that need a
     * missing feature are reported as unknown.
     */
    static boolean xpathEnabled
	= (xpathProcessor != null);
    static boolean pdomEnabled
	= (pdomHelper != null);


    /**
     *  Helper to resolve URI to DOM source
     */
    static DOMSource resolveSource(String uri) {
	try {
	    // The result is cast to DOMSource; any failure, including a Source of another type, goes
	    // to error and ends the program.
	    return (DOMSource) uriResolver.resolve(uri, null);
	} catch (Exception ex) {
	    error(ex);
	    return null;
	}
    }

    /**
     *  Helper to look up a defined variable or system property
     */
    static String getVariable(String var) {
	// Lookup order is variables defined by set:var first, then JVM system properties, then the
	// empty string, so an undefined name expands to nothing; %user.home% yields the system
	// property unless set:var defined user.home.
	String val = (String) variables.get(var);
	if (val == null) {
	    val = System.getProperty(var);
	}
	if (val == null) {
	    val = "";
	}
	return val;
    }

    /**
     *  Define an option
     */
    static void setOption(String opt, String val) {
	// Intern so that options can be compared by reference
	opt = opt.intern();
	val = val.intern();
	try {
	    // opt and val were interned above, so these reference comparisons match the interned
	    // literals; processOption relies on the same interning for its own comparisons.
	    if (opt == "out:target") {
		// Flush any currently open stream
		if (output != null) {
		    output.flush();
		}
		// Close any currently open stream (excluding system)
		if ((output != null)
		    && (output != System.out)
		    && (output != System.err)) {
		    output.close(); 
		}
		// -stdout, -stderr and -null are reserved names; any other value is a file path opened
		// with FileOutputStream, which overwrites an existing file.
		if (val == "-stdout") {
		    output = System.out;
		} else if (val == "-stderr") {
		    output = System.err;
		} else if (val == "-null") {
		    output = null;
		} else {
		    output = new FileOutputStream(val);
		}
	    } else if (opt == "out:encoding") {
		// Encoding and indentation go to both factories so they hold whichever type out:type
		// selects later.
		xmlSerializerFactory.setMimeEncoding(val);
		htmlSerializerFactory.setMimeEncoding(val);
	    } else if (opt == "out:indent") {
		xmlSerializerFactory.setIndentationString(val);
		htmlSerializerFactory.setIndentationString(val);
	    } else if (opt == "out:type") {
		// Only the exact value XML picks the XML serializer; any other value, including lower-case
		// xml, picks HTML.
		if (val == "XML") {
		    serializerFactory = xmlSerializerFactory;
		} else {
		    serializerFactory = htmlSerializerFactory;
		}
	    } else if (opt == "xml:validate") {
		// Any value other than the exact string true turns the flag off; it takes effect at the
		// next query or pdom:create.
		validating = (val == "true");
	    } else if (opt == "xml:namespaces") {
		namespaceAware = (val == "true");
		
	    } else if (pdomEnabled
		       && (pdomHelper.processOption(opt, val))) {

	    } else if (xpathEnabled
		       && opt.startsWith("xmlns:")) {
		// The prefix is the text after the six characters of xmlns:, so xmlns:dc with value U maps
		// dc to U; the updated table is handed to the XPath processor each time.
		String prefix = opt.substring(6);
		prefixResolver.setNamespaceForPrefix(prefix, val);
		xpathProcessor.setPrefixResolver(prefixResolver);

	    } else {
		// Options are tried in order: built-in names, then PDOM options when the helper exists,
		// then xmlns: prefixes; anything left is fatal.
		error("Unknown option: " + opt);
	    }
	} catch (Exception e) {
	    error(e);
	}
    }

    /**
     *  Replace variable references like %HOME% 
     */
    static String expand(String exp) {
	// Strings without % are returned as they are, without scanning.
	if (exp.indexOf('%') < 0) {
	    return exp;
	}

        String var = "";
	StringBuffer val = new StringBuffer();
	boolean collecting = false;
        int i = 0;
	int I = exp.length();
	while (i < I) {
	    // One pass keeps two states: copying literal text, or collecting a name after an opening
	    // %. %% is a literal percent sign and %name% becomes getVariable(name); for a%%b%X%, a is
	    // copied, %% gives %, b is copied and %X% appends the value of X.
	    char c = exp.charAt(i++);
	    if (collecting) {
		if (c == '%') {
		    val.append(getVariable(var));
		    var = "";
		    collecting = false;
		} else {
		    var += c;
		}
	    } else if (c == '%') {
		// A % as the last character has nothing after it, so it is reported before charAt would
		// run past the end.
		if (i >= I) {
		    error("Unterminated Variable Reference in: " + exp);
		}
		c = exp.charAt(i++);
		if (c == '%') {
		    val.append('%');
		} else {
		    // The first name character is consumed here, so a name has at least one character and
		    // %% never means an empty name.
		    var = "" + c;
		    collecting = true;
		}
	    } else {
		val.append(c);
	    }
	}
	// Reaching the end while collecting means the closing % is missing, as in %HOME.
	if (collecting) {
	    error("Unterminated Variable Reference in: " + exp);
	}
	return val.toString();
   }

    /**
     *  Execute commands in a script file
     */
    static void executeScript(String scr) {
	try {
	    Vector args
		= new Vector();
	    
	    // Parser state: variable references, comments,
	    // string literals and command arguments
	    char[] chars
		= com.britelin.util.io.a.if_(new FileInputStream(scr)).toCharArray();
	    int i
		= 0;
	    int I
		= chars.length;
	    boolean inVariable
		= false;
	    boolean inString
		= false;
	    boolean inComment
		= false;
	    // Set once the current token has content or was a quoted string, so an empty pair of
	    // quotes still yields an empty argument while runs of whitespace yield none.
	    boolean doArgument
		= false;
	    StringBuffer var
		= new StringBuffer();

	    // Split the script into arguments
	    while (i < I) {

		char c
		    = chars[i++];

		if (inComment) {
		    if (c == '\n') {
			inComment = false;
		    }

		} else if (inVariable) {
		    // References are copied through with both % signs so that process expands them later,
		    // after earlier set:var commands in the same script have run; whitespace and # inside
		    // a reference do not end it.
		    if (c == '%') {
			inVariable = false;
		    }
		    var.append(c);

		} else {
		    // % is tested before the string state, so a reference inside quotes is also kept
		    // verbatim and the string resumes after its closing %.
		    if (c == '%') {
			inVariable = true;
			doArgument = true;
			var.append(c);

		    } else if (inString) {
			// A backslash copies the next character literally, so \" puts a quote into the
			// argument and \\ a backslash.
			if (c == '\\') {
			    if (i >= I) {
				throw new IOException("Unterminated String");
			    }
			    var.append(chars[i++]);
			} else if (c == '"') {
			    doArgument = true;
			    inString = false;
			} else {
			    var.append(c);
			}

		    } else if (Character.isWhitespace(c)) {
			if (doArgument) {
			    args.addElement(var.toString());
			    var.setLength(0);
			}
			doArgument = false;

		    } else if (c == '#') {
			// A comment runs to the end of the line; a token right before #, as in x#note, is
			// still kept.
			if (doArgument) {
			    args.addElement(var.toString());
			    var.setLength(0);
			}
			doArgument = false;
			inComment = true;

		    } else if (c == '"') {
			// An opening quote ends the token before it, so ab"c d" yields the two arguments ab
			// and c d.
			if (doArgument) {
			    args.addElement(var.toString());
			    var.setLength(0);
			}
			inString = true;

		    } else {
			var.append(c);
			doArgument = true;
		    }
		}
	    }

	    // Check 
	    if (inVariable) {
		throw new IOException("Unterminated Variable Reference");
	    }
	    if (inString) {
		throw new IOException("Unterminated String");
	    }
	    // The last token has no trailing whitespace to flush it, so it is added here.
	    if (doArgument) {
		args.addElement(var.toString());
	    }

	    // Process Commands
	    String[] argv
		= new String[args.size()];
	    args.copyInto(argv);
	    // The script runs through the same loop as the command line, so it may itself contain
	    // execute, and an unknown command in it ends the program.
	    process(argv);

	} catch (IOException ex) {
	    error(ex);
	}
    }

    /**
     *  Output routines
     */
    private static void printBanner() {
	err.println("Britelin-DB Command Line Processor Version "
		    + License.getProductVersion());
	err.println(License.getProductCopyright()
		    + ". All rights reserved.");
	err.println();
    }

    private static void printSeparator() {
	err.println("===========================================================================");
    }

    /**
     * The resource is printed after the banner and the program then exits, so usage and help
     * always end the run.
     */
    private static void printResource(String res) {
	printBanner();

	try {
	    DataInputStream is
		= new DataInputStream(run.class.getResourceAsStream(res));
	    
	    boolean isMatch
		= false;
	    boolean isPrint
		= true;

	    String line;
	    while ((line = is.readLine()) != null) {
		// Lines starting with @ alternate between opening and closing a section: an opening tag
		// decides whether the lines up to the next @ line are shown, and the closing line restores
		// printing. @XQL shows its block only when the XQL processor exists, and @PDOM+XPATH needs
		// both features.
		if (line.startsWith("@")) {
		    if (isMatch) {
			isMatch 
			    = false;
			isPrint
			    = true;
		    } else {
			isMatch
			    = true;
			// Interning lets the tag be compared by reference with the literals below; an
			// unrecognized tag hides its block.
			line
			    = line.intern();
			isPrint = ((pdomEnabled
				    && (line == "@PDOM"))
				   ||
				   (xqlEnabled
				    && (line == "@XQL"))
				   ||
				   (xpathEnabled
				    && (line == "@XPATH"))
				   ||
				   (xpathEnabled
				    && pdomEnabled
				    && (line == "@PDOM+XPATH")));
		    }
		} else if (isPrint)  {
		    err.println(line);
		}
	    }
	} catch (Exception e) {
	    error(e);
	}

	exit();
    }

    private static void printUsage() {
	printResource("run.usage");
    }

    private static void printHelp() {
	printResource("run.help");
    }

    /**
     * Each error path writes to err and exits with status 1, so callers can treat the call as
     * never returning.
     */
    protected static void error(String msg) {
	printBanner();
	err.println("Error occured:");
	printSeparator();
	err.println(msg);
	printSeparator();
	exit();
    }

    protected static void error(Exception ex) {
	printBanner();
	err.println("Exception occured:");
	printSeparator();
	// The stack trace goes straight to System.err rather than through the err field.
	ex.printStackTrace(System.err);
	printSeparator();
        exit();
    }
    
    static void printUsageLine(String msg) {
	printBanner();
	err.println("Usage:");
	// msg holds the command and its operand names, shown after the launcher prefix.
	err.println("java com.britelin.run " + msg);
	exit();
    }

    private static void exit() {
	// Every exit made by this class uses status 1, including after help and info.
	System.exit(1);
    }

    /**
     *  Print license product information
     */
    private static void printLicenseInfo() {
	printBanner();
	License.getProductName();

	// Product details go to System.out while the banner before them went to err; the method then
	// exits, so info stops any commands after it.
	PrintStream out
	    = System.out;
	
	out.println();
	out.println("----------------------------");
        out.println("Product/License Information:");
	out.println("----------------------------");
	out.println("Product");
	out.println("   Name            : " + License.getProductName());
	out.println("   Version         : " + License.getProductVersion());
	out.println("   Vendor          : " + License.getProductVendor());
	out.println("   Copyright       : " + License.getProductCopyright());

	out.println("\nLicense");
	out.println("   Type            : " + License.getLicenseType());
	out.println("   Key             : " + License.getLicenseKey());
	out.println("   Creation Date   : " + License.getLicenseCreationDate());
	String expDate
	    = License.getLicenseExpirationDate();
	// The expiration line is left out when the license reports no expiration date.
	if (expDate != null) {
	    out.println("   Expiration Date : " + expDate);
	}

	out.println("\nLicensee");
	out.println("   Contact         : " + License.getLicenseeContactPerson());
	out.println("   Organization    : " + License.getLicenseeOrganization());
	out.println("   Address         : " + License.getLicenseeAddress());
	out.println("   Phone           : " + License.getLicenseeContactPhone());
	out.println("   E-Mail          : " + License.getLicenseeContactEmail());

        System.exit(1);
    }

    /**
     *  Processes a sequence of commands
     */
    public static void process(String [] arg) {

	int argc = arg.length;
	// With no arguments the usage resource is printed, which exits, so the loop never sees an
	// empty array.
	if (argc == 0) {
	    printUsage();
	}

	// Process commands one after the other
	int i = 0;
	while (i < argc) {
	    
	    // Each command word is expanded and interned, so the == tests below match the interned
	    // literals; the word may itself come from a variable, as in %CMD%.
	    String cmd = expand(arg[i++]).intern();

        if ("info" == cmd)
        {
            printLicenseInfo();
        }
	    
	    else if ("help" == cmd) 
            {
                printHelp();
            }
	    
	    else if ("set:var" == cmd)
	    {
		// i indexes the first operand, so a two-operand command needs i + 1 < argc; with argc 2
		// and i 1, set:var has one operand and usage is printed. Java evaluates arguments left to
		// right, so the first arg[i++] is the first operand.
		if ((i + 1) >= argc) {
		    printUsageLine("set:var variable-name value");
		}
		// Name and value are expanded now, so the stored value is fixed text and a later change to
		// a variable it referred to does not alter it.
		variables.put(expand(arg[i++]),
			      expand(arg[i++]));
	    }
	    
	    else if ("set:opt" == cmd)
	    {
		if ((i + 1) >= argc) {
		    printUsageLine("set:opt option-name value");
		}
		setOption(expand(arg[i++]),
			  expand(arg[i++]));
	    }
	    
	    else if ("print" == cmd)
	    {
		if (i >= argc) {
		    printUsageLine("print value");
		}
		// Printed to System.out whatever out:target is set to.
		System.out.println(expand(arg[i++]));
	    }
	    
	    else if ("execute" == cmd)
	    {
		if (i >= argc) {
		    printUsageLine("execute script-file");
		}
		executeScript(expand(arg[i++]));
	    }
	    
	    else if (pdomEnabled
		     && ("pdom:create" == cmd))
	    {
		// PDOM commands exist only when the helper is non-null, and those taking XPath expressions
		// also need XPath; otherwise they fall through to Unknown command.
		if ((i + 1) >= argc) {
		    printUsageLine("pdom:create pdom-uri xml-uri");
		}
		pdomHelper.pdom_create(expand(arg[i++]),
				       expand(arg[i++]));
	    }
	    
	    else if (pdomEnabled
		     && ("fds:info" == cmd))
	    {
		pdomHelper.fds_info();
	    }
	    
	    else if (pdomEnabled
		     && ("pdom:defragment" == cmd))
	    {
		if (i >= argc) {
		    printUsageLine("pdom:defragment pdom-uri");
		}
		pdomHelper.pdom_defragment(expand(arg[i++]));
	    }
	    
	    else if (pdomEnabled
		     && xpathEnabled
		     && ("pdom:delete" == cmd))
	    {
		if ((i + 1) >= argc) {
		    printUsageLine("pdom:delete pdom-uri xpath-expression");
		}
		pdomHelper.pdom_delete(expand(arg[i++]),
				       expand(arg[i++]));
	    }
	    
	    else if (pdomEnabled
		     && xpathEnabled
		     && ("pdom:append" == cmd))
	    {
		// Four operands need i + 3 < argc.
		if ((i + 3) >= argc) {
		    printUsageLine("pdom:append pdom-uri xpath-expression source-uri xpath-expression");
		}
		pdomHelper.pdom_append(expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]));
	    }
	    
	    else if (pdomEnabled
		     && xpathEnabled
		     && ("pdom:insert-before" == cmd))
	    {
		if ((i + 3) >= argc) {
		    printUsageLine("pdom:insert-before pdom-uri xpath-expression source-uri xpath-expression");
		}
		// insert-before and insert-after share pdom_insert and differ only in the final flag.
		pdomHelper.pdom_insert(expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]),
				       true);
	    }
	    
	    else if (pdomEnabled
		     && xpathEnabled
		     && ("pdom:insert-after" == cmd))
	    {
		if ((i + 3) >= argc) {
		    printUsageLine("pdom:insert-after pdom-uri xpath-expression source-uri xpath-expression");
		}
		pdomHelper.pdom_insert(expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]),
				       expand(arg[i++]),
				       false);

	    }
	    
	    else if (xqlEnabled
		     && ("xql:eval" == cmd))
	    {
		if ((i + 1) >= argc) {
		    printUsageLine("xql:eval uri xql-query");
		}
		evaluate(xqlProcessor, expand(arg[i++]),expand(arg[i++]));
		
	    }
	    
	    else if (xpathEnabled
		     && ("xpath:eval" == cmd))
	    {
		if ((i + 1) >= argc) {
		    printUsageLine("xpath:eval uri xpath-query");
		}
		evaluate(xpathProcessor, expand(arg[i++]), expand(arg[i++]));
	    }
	    
	    else 
	    {
		// Unrecognized commands, including ones whose feature is disabled, end the run here.
		error("Unknown command: " + cmd);
	    }
	}
    }

    /**
     *  Evaluate a query expression and serialize the result
     */
    static void evaluate(QueryProcessor xqp, String context, String query) 
    {
	try
	{
	    // Configure XML parser for resolving of URI
	    DocumentBuilderFactory dbf
		= uriResolver.getXMLFactory();
	    // The current parser flags are applied to the resolver's factory before each resolution,
	    // so xml:validate affects every later query.
	    dbf.setValidating(validating);
	    dbf.setNamespaceAware(namespaceAware);
	    
	    // Resolve URI
	    DOMSource source
		= resolveSource(context);
	    if (source == null) {
		error("Could not resolve URI: " + context);
	    }

	    Serializer serializer
		= serializerFactory.newSerializer(output);
	    
	    // Output header enclosing output (which could be zero or more items)
	    serializer.writeStartTag(serializerFactory == htmlSerializerFactory 
				     ? "html"
				     : "result");

	    // Process query expression
	    xqp.execute(query, source, serializer);

	    // Close enclosing output
	    serializer.writeEndTag();
	    serializer.flush();

	    // Flush any currently open stream (excluding system); it stays open for later
	    // commands until out:target changes
	    if ((output != null)
		&& (output != System.out)
		&& (output != System.err)) {
		output.flush(); 
	    }

	}
	catch (Exception e) 
	{
	    error(e);
	}
    }

    /**
     *  Command line processor
     */
    public static void main(String [] arg) 
    {
	// Commands run in argument order; the method returns normally only when no command has exited.
	process(arg);
    }

    
    /**
     *  PDOM helper interface
     */
    public interface PDOMHelper {

	/**
	 * Returns true when the option was handled, letting setOption go on to xmlns: and
	 * unknown-option handling otherwise.
	 */
	boolean processOption(String opt, String val);

	void pdom_create(String pdom, String xml);
	void pdom_delete(String pdom, String xpath);
	void pdom_defragment(String pdom);
	void fds_info();
	void pdom_append(String pdom, String xpath, String source, String xpath2);
	void pdom_insert(String pdom, String xpath, String source, String xpath2, boolean before);
    }


    /**
     *  PDOM helper implementation
     */
    public static class PDOMHelperImpl
	implements PDOMHelper
    {
	/**
	 * The fds: options set flags on this factory, which backs pdomFactory.
	 */
	static FileDataServerFactory fileDataServerFactory
	    = new FileDataServerFactory();

	static PDOMFactory pdomFactory
	    = new PDOMFactory(fileDataServerFactory);

	static PDOMParserFactory pdomParserFactory
	    = new PDOMParserFactory();

	/**
	 * Replaced by each PDOM command that creates or opens a store from its URI.
	 */
	static PDOM currentPdom;

	static {
	    try {
		
		// Register a read-only file data server under the rfds: scheme
		FileDataServerFactory dfsf
		    = new FileDataServerFactory() {
			public String getDataServerScheme() {
			    return "rfds:";
			}
		    };
		dfsf.setOpenFileReadonly(true);
		DataServerFactory.registerFactory(dfsf);

		// Set defaults
		validating 
		    = pdomParserFactory.getSAXParserFactory().isValidating();
		namespaceAware 
		    = pdomParserFactory.getSAXParserFactory().isNamespaceAware();

	    } catch (Exception ex) {
		error(ex);
	    }
	}

	/**
	 *  Process PDOM options
	 */
	public boolean processOption(String opt, String val) {

	    // val was interned by setOption, so only the exact value true sets a flag.
	    boolean isTrue
		= (val == "true");
	    
	    if (opt == "fds:open:readonly") {
		
		fileDataServerFactory.setOpenFileReadonly(isTrue);

	    } else if (opt == "fds:create:compressed") {

		fileDataServerFactory.setCompressSegments(isTrue);

	    } else if (opt == "fds:use-cache") {

		fileDataServerFactory.setCacheFileData(isTrue);

	    } else if (opt == "fds:cache-size") {

		try {
		    // Integer.decode accepts decimal, 0x hex and leading-0 octal, so 0x100 sets a size of
		    // 256; a malformed number ends the program.
		    SharedFileDataCache.setSize(Integer.decode(val).intValue());
		} catch (Exception ex) {
		    error(ex);
		}

	    } else if (opt == "fds:locking") {

		fileDataServerFactory.setLockFile(isTrue);

	    } else if (opt == "pdom:create:index-support") {

		pdomFactory.setMaintainStructureIndex(isTrue);
		
	    } else if (opt == "pdom:cache-size") {

		try {
		    SharedNodePageCache.setSize(Integer.decode(val).intValue());
		} catch (Exception ex) {
		    error(ex);
		}
		
	    } else if (opt == "dom:whitespace") {

		pdomParserFactory.setWhitespacePolicy(val);

	    } else {
		// false tells setOption the option is not a PDOM option.
		return false;
	    }

	    return true;
	}

	/**
	 *  Create a new PDOM
	 */
	public void pdom_create(String pdom, String xml) {

	    // Parser flags are applied on every create, picking up any xml:validate or xml:namespaces
	    // set since.
	    pdomParserFactory.getSAXParserFactory()
		.setValidating(validating);
	    pdomParserFactory.getSAXParserFactory()
		.setNamespaceAware(namespaceAware);
	    
	    try {

		currentPdom
		    = pdomFactory.createFromURI(pdom);
		// The special source doc: skips parsing, so the store is committed without parsed content.
		if (!"doc:".equals(xml)) {
		    pdomParserFactory.newParser()
			.parse(xml, currentPdom);
		}
		currentPdom.commit();

	    } catch (Exception ex) {
		error(ex);
	    }
	}

	/**
	 *  Delete node from PDOM
	 */
	public void pdom_delete(String pdom, String exp) {
	    try {

		currentPdom
		    = pdomFactory.openFromURI(pdom);
		Document doc0
		    = currentPdom.getDocument();

		// The expression is evaluated against the stored document; only a NodeList result is
		// accepted.
		Object expResult
		    = xpathProcessor.execute(exp, new DOMSource(doc0));
		if (expResult instanceof NodeList) {
		    
		    NodeList nl1
			= (NodeList) expResult;
		    for (int i = 0; i < nl1.getLength(); i++) {
			Node n1
			    = nl1.item(i);
			
			// Skip the document node itself and nodes
			// not owned by this document
			if (n1 != doc0
			    && (n1.getOwnerDocument() == doc0)) {
			    
			    // Detach node from DOM tree and delete it from PDOM
			    if (n1.getNodeType() == Node.ATTRIBUTE_NODE) {
				((Attr) n1).getOwnerElement()
				    .removeAttributeNode((Attr) n1);
			    } else {
				// Attributes have no parent node, so they are removed through their owner element;
				// other nodes leave through their parent.
				n1.getParentNode()
				    .removeChild(n1);
			    }
			    // The node is deleted from the store only after it leaves the tree; all deletions
			    // share the one commit after the loop.
			    currentPdom.deleteNode(n1);
			}
		    }

		    // Commit transaction
		    currentPdom.commit();

		} else {
		    
		    error("XPath expression must return nodes: " + exp);
		}
	    }
	    
	    catch (Exception ex) {
		error(ex);
	    }
	}

	/**
	 *  Append the nodes selected by expression 2 to each node
	 *  selected by expression 1
	 */
	public void pdom_append(String pdom, String exp1, String data2, String exp2) {
	    try {

		currentPdom
		    = pdomFactory.openFromURI(pdom);
		Document doc1
		    = currentPdom.getDocument();

		Object expResult1
		    = xpathProcessor.execute(exp1, new DOMSource(doc1));
		Object expResult2
		    = xpathProcessor.execute(exp2, resolveSource(data2));

		if (!(expResult1 instanceof NodeList)) {
		    // error exits, so the casts below run only when both results are node lists.
		    error("XPath expression 1 must return nodes: " + exp1);
		}
		if (!(expResult2 instanceof NodeList)) {
		    error("XPath expression 2 must return nodes: " + exp2);
		}

		NodeList nl1
		    = (NodeList) expResult1;
		NodeList nl2
		    = (NodeList) expResult2;

		// Each source node is imported deep once per target, so every target gets its own copies;
		// 2 targets and 3 source nodes give 6 new children, appended in source order.
		int j
		    = nl2.getLength();
		for (int i = 0; i < nl1.getLength(); i++) {

		    Node n1
			= nl1.item(i);

		    for (int k = 0; k < j; k++) {
			n1.appendChild(doc1.importNode(nl2.item(k), true));
		    }
		}
		currentPdom.commit();
	    } 
	    catch (Exception ex) {
		error(ex);
	    }
	}

	/**
	 *  Insert the nodes selected by expression 2 before or after
	 *  each node selected by expression 1
	 */
	public void pdom_insert(String pdom, String exp1, String data2, String exp2, boolean before) {
	    try {

		currentPdom 
		    = pdomFactory.openFromURI(pdom);
		Document doc1
		    = currentPdom.getDocument();

		Object expResult1
		    = xpathProcessor.execute(exp1, new DOMSource(doc1));
		Object expResult2
		    = xpathProcessor.execute(exp2, resolveSource(data2));

		if (!(expResult1 instanceof NodeList)) {
		    error("XPath expression must return nodes: " + exp1);
		}

		if (!(expResult2 instanceof NodeList)) {
		    error("XPath expression must return nodes: " + exp2);
		}

		NodeList nl1
		    = (NodeList) expResult1;
		NodeList nl2
		    = (NodeList) expResult2;

		int j
		    = nl2.getLength();
		for (int i = 0; i < nl1.getLength(); i++) {
	
		    Node n1
			= nl1.item(i);
		    Node p1
			= n1.getParentNode();
  
		    // nr tracks the node the next copy is placed after. After each insert it becomes the
		    // copy just inserted. Copies placed before all go before n1, so they keep their order.
		    Node nr = n1;
		    for (int k = 0; k < j; k++) {

			Node np 
			    = doc1.importNode(nl2.item(k), true);

			if (before) {
			    // Before mode puts every copy directly before n1, so sources A and B end up as A B
			    // n1.
			    p1.insertBefore(np, n1);
			}
			else {
			    // In after mode each copy goes right after the previous one, so n1 followed by s
			    // with sources A and B gives n1 A B s. If nr is last, getNextSibling is null and
			    // insertBefore appends at the end, as DOM specifies.
			    p1.insertBefore(np, nr.getNextSibling());
			}
			nr = np;
		    }
		}
		currentPdom.commit();

	    } catch (Exception ex) {
		error(ex);
	    }
	}

	/**
	 *  Prints statistics about data server
	 */
	public void fds_info() {

	    // Prints to System.out and, unlike info, does not exit, so commands after fds:info still
	    // run.
	    PrintStream out
		= System.out;
	    
	    out.println("FileDataServer Information:");
	    out.println("  Bytes");
	    out.println("    read     : " + i.if_());
	    out.println("    written  : " + i.a());
	    out.println("  Segments");
	    out.println("    read     : " + i.do_());
	    out.println("    written  : " + i.int_());
	    out.println("    allocated: " + i.for_());
	    out.println("    freed    : " + i.new_());
	}

	/**
	 *  Defragment PDOM
	 */
	public void pdom_defragment(String pdom) {
	    try {
		// The store named by the URI is opened, becomes currentPdom, and is defragmented.
		currentPdom 
		    = pdomFactory.openFromURI(pdom);
		currentPdom.defragment(false);
		
	    } catch (Exception ex) {
		error(ex);
	    }
	}
    }
    

}
