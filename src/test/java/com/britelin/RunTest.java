package com.britelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Runs com.britelin.run in a child JVM in a folder of small files
 */
public class RunTest {

    @Rule
    public TemporaryFolder tmp
	= new TemporaryFolder();

    int status;
    String err;

    @Before
    public void writeLibrary() throws Exception {
	write("lib.xml", "<lib><book lang=\"en\"><title>A</title><price>12</price></book>"
	      + "<book lang=\"de\"><title>B\u00e9</title><price>8</price></book>"
	      + "<book lang=\"en\"><title>C</title><price>5</price><note/></book></lib>");
	write("src.xml", "<s><n>1</n><n>2</n></s>");
    }

    /**
     *  Runs the commands with system property home=sys; returns stdout
     */
    String run(String... args) throws Exception {
	Vector cmd
	    = new Vector(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dhome=sys",
				       "-cp", System.getProperty("java.class.path"), "com.britelin.run"));
	cmd.addAll(Arrays.asList(args));
	File errFile
	    = file("stderr");
	Process p
	    = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectError(errFile).start();
	String out
	    = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	status = p.waitFor();
	err = read("stderr");
	return out;
    }

    File file(String name) {
	return new File(tmp.getRoot(), name);
    }

    void write(String name, String text) throws Exception {
	Files.write(file(name).toPath(), text.getBytes("UTF-8"));
    }

    String read(String name) throws Exception {
	return new String(Files.readAllBytes(file(name).toPath()), "ISO-8859-1");
    }

    static String result(String nodes) {
	return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>" + nodes + "</result>\n";
    }

    void assertFails(String message) {
	assertEquals(1, status);
	assertTrue(err, err.contains(message));
    }

    @Test
    public void noArgumentsPrintsUsage() throws Exception {
	run();
	assertFails("Usage: java com.britelin.run COMMAND");
    }

    @Test
    public void helpShowsEveryFeature() throws Exception {
	run("help");
	for (String s : new String[] { "xql:eval", "xpath:eval", "pdom:create", "pdom:insert-after", "xmlns:PREFIX" }) {
	    assertTrue(s, err.contains(s));
	}
	assertTrue(!err.contains("@"));
    }

    @Test
    public void infoReadsLicenceFile() throws Exception {
	String out
	    = run("info");
	assertTrue(out.contains("Name            : Britelin-DB") && out.contains("Type            : \n"));
	assertTrue(!out.contains("Expiration"));
	write("britelin.license", "type=Developer\nexpiration-date=2027-01-01\n");
	out = run("info");
	assertTrue(out.contains("Type            : Developer") && out.contains("Expiration Date : 2027-01-01"));
    }

    @Test
    public void variablesExpand() throws Exception {
	assertEquals("you sys 5%\n", run("set:var", "who", "you", "print", "%who% %home% 5%%"));
	run("print", "5%");
	assertFails("Unterminated Variable Reference in: 5%");
    }

    @Test
    public void executeRunsScripts() throws Exception {
	write("inner.txt", "print \"%who%!\"");
	write("script.txt", "# greeting\nset:var who \"a \\\"b\\\" c\" # who\nprint %who%\nexecute inner.txt\n");
	assertEquals("a \"b\" c\na \"b\" c!\n", run("execute", "script.txt"));
    }

    @Test
    public void badCommandsAndOptionsExit1() throws Exception {
	run("print");
	assertFails("java com.britelin.run print value");
	run("frobnicate");
	assertFails("Unknown command: frobnicate");
	run("set:opt", "out:colour", "red");
	assertFails("Unknown option: out:colour");
	run("set:opt", "fds:cache-size", "abc");
	assertFails("NumberFormatException");
    }

    @Test
    public void xpathEval() throws Exception {
	assertEquals(result("<book lang=\"en\"><title>C</title><price>5</price><note/></book>")
		     + result("de") + result("A") + result("3") + result(""),
		     run("xpath:eval", "lib.xml", "//book[3]", "xpath:eval", "lib.xml", "//book[2]/@lang",
			 "xpath:eval", "lib.xml", "//book[1]/title/text()", "xpath:eval", "lib.xml", "count(//book)",
			 "xpath:eval", "lib.xml", "//none"));
	run("xpath:eval", "lib.xml", "//book[");
	assertFails("XPathExpressionException");
	run("xpath:eval", "missing.xml", "/");
	assertFails("FileNotFoundException");
    }

    @Test
    public void xqlEval() throws Exception {
	assertEquals(result("<title>A</title>") + result("<title>A</title>") + result("<title>C</title>"),
		     run("xql:eval", "lib.xml", "//book[price $gt$ 10 $and$ @lang $eq$ 'en']/title",
			 "xql:eval", "lib.xml", "//book[0]/title", "xql:eval", "lib.xml", "//book[end()]/title"));
	run("xql:eval", "lib.xml", "//book[price $foo$ 1]");
	assertFails("Unknown XQL operator: $foo$");
    }

    @Test
    public void outputOptions() throws Exception {
	assertEquals("<html><note></note></html>\n" + result("<note/>"),
		     run("set:opt", "out:type", "HTML", "xpath:eval", "lib.xml", "//note",
			 "set:opt", "out:type", "XML", "xpath:eval", "lib.xml", "//note"));
	assertEquals("", run("set:opt", "out:target", "out.xml", "xpath:eval", "lib.xml", "//note",
			     "xql:eval", "lib.xml", "//note",
			     "set:opt", "out:target", "-null", "xpath:eval", "lib.xml", "//note"));
	assertEquals(result("<note/>") + result("<note/>"), read("out.xml"));
	assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<result>\n  <book lang=\"de\">\n"
		     + "    <title>B\u00e9</title>\n    <price>8</price>\n  </book>\n</result>\n",
		     run("set:opt", "out:encoding", "ISO-8859-1", "set:opt", "out:indent", "  ",
			 "xpath:eval", "lib.xml", "//book[2]"));
    }

    @Test
    public void parserOptions() throws Exception {
	write("ns.xml", "<r xmlns:q=\"urn:x\"><q:i>1</q:i><i>2</i></r>");
	assertEquals(result("<q:i>1</q:i>"), run("set:opt", "xml:namespaces", "true",
						 "set:opt", "xmlns:p", "urn:x", "xpath:eval", "ns.xml", "//p:i"));
	write("v.xml", "<!DOCTYPE a [ <!ELEMENT a (b)> <!ELEMENT b (#PCDATA)> ]><a><c/></a>");
	run("set:opt", "xml:validate", "true", "xpath:eval", "v.xml", "/");
	assertFails("Element type \"c\" must be declared");
    }

    @Test
    public void pdomCreate() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml", "pdom:create", "fds:e.pdom", "doc:");
	assertEquals(result("<title>A</title><title>B\u00c3\u00a9</title><title>C</title>") + result(""),
		     run("xpath:eval", "fds:lib.pdom", "//title", "xpath:eval", "fds:e.pdom", "/"));
	run("pdom:create", "fds:x.pdom", "missing.xml");
	assertFails("missing.xml");
    }

    @Test
    public void pdomDelete() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml", "pdom:delete", "fds:lib.pdom", "//book[1]",
	    "pdom:delete", "fds:lib.pdom", "//@lang");
	assertEquals(result("<lib><book><title>B\u00c3\u00a9</title><price>8</price></book>"
			    + "<book><title>C</title><price>5</price><note/></book></lib>"),
		     run("xpath:eval", "fds:lib.pdom", "/"));
	run("pdom:delete", "fds:lib.pdom", "count(//book)");
	assertFails("XPath expression must return nodes: count(//book)");
    }

    @Test
    public void pdomAppend() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml", "pdom:append", "fds:lib.pdom", "//book[@lang='en']", "src.xml", "//n");
	assertEquals(result("<title>A</title><price>12</price><n>1</n><n>2</n>") + result("4"),
		     run("xpath:eval", "fds:lib.pdom", "//book[1]/*", "xpath:eval", "fds:lib.pdom", "count(//n)"));
    }

    @Test
    public void pdomInsertKeepsOrder() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml",
	    "pdom:insert-before", "fds:lib.pdom", "//book[2]", "src.xml", "//n",
	    "pdom:insert-after", "fds:lib.pdom", "//book[@lang='de']", "src.xml", "//n");
	assertEquals(result("en<n>1</n><n>2</n>de<n>1</n><n>2</n>en"),
		     run("xpath:eval", "fds:lib.pdom", "/lib/n | //@lang"));
    }

    @Test
    public void pdomDefragment() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml", "pdom:delete", "fds:lib.pdom", "//note",
	    "pdom:delete", "fds:lib.pdom", "//book[3]");
	long length
	    = file("lib.pdom").length();
	String content
	    = run("xpath:eval", "fds:lib.pdom", "/");
	run("pdom:defragment", "fds:lib.pdom");
	assertTrue(file("lib.pdom").length() < length);
	assertEquals(content, run("xpath:eval", "fds:lib.pdom", "/"));
    }

    @Test
    public void fdsInfoCountsWork() throws Exception {
	String info
	    = run("pdom:create", "fds:lib.pdom", "lib.xml", "pdom:delete", "fds:lib.pdom", "//note", "fds:info");
	assertTrue(info, info.contains("Bytes\n    read     : 0\n    written  : " + (file("lib.pdom").length() - 8)
				       + "\n  Segments\n    read     : 0\n    written  : 2\n"
				       + "    allocated: 2\n    freed    : 1\n"));
	// Without the PDOM cache each query reads the root segment, unless the segment cache has it
	assertTrue(run("set:opt", "pdom:cache-size", "0", "xpath:eval", "fds:lib.pdom", "/",
		       "xpath:eval", "fds:lib.pdom", "/", "fds:info").contains("Segments\n    read     : 2\n"));
	assertTrue(run("set:opt", "pdom:cache-size", "0", "set:opt", "fds:use-cache", "true", "xpath:eval", "fds:lib.pdom", "/",
		       "xpath:eval", "fds:lib.pdom", "/", "fds:info").contains("Segments\n    read     : 1\n"));
    }

    @Test
    public void readonlyRefusesEdits() throws Exception {
	run("pdom:create", "fds:lib.pdom", "lib.xml");
	run("set:opt", "fds:open:readonly", "true", "pdom:delete", "fds:lib.pdom", "//note");
	assertFails("IOException");
	run("pdom:delete", "rfds:lib.pdom", "//note");
	assertFails("IOException");
	assertEquals(result("1"), run("xpath:eval", "rfds:lib.pdom", "count(//note)"));
    }

    @Test
    public void storageOptions() throws Exception {
	String xml
	    = "<l>";
	for (int i = 0; i < 20; i++) {
	    xml += "<i>repeated text</i>";
	}
	write("big.xml", xml + "</l>");
	write("ws.xml", "<a>\n <b> x </b>\n</a>");
	run("pdom:create", "fds:u.pdom", "big.xml", "set:opt", "fds:create:compressed", "true",
	    "set:opt", "fds:locking", "true", "pdom:create", "fds:c.pdom", "big.xml",
	    "set:opt", "pdom:create:index-support", "true", "set:opt", "dom:whitespace", "strip",
	    "pdom:create", "fds:w.pdom", "ws.xml");
	assertTrue(file("c.pdom").length() < file("u.pdom").length());
	assertEquals(result("20") + result(" x "), run("xpath:eval", "fds:c.pdom", "count(//i)", "xpath:eval", "fds:w.pdom", "//text()"));
	// The structure index follows the document, and a later commit keeps it
	run("pdom:delete", "fds:w.pdom", "//b");
	assertTrue(read("w.pdom").endsWith("<a/>\0\u0001a\0\0\0\u0001"));
    }
}
