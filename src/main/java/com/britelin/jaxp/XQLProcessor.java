/*
 * Rewrites an XQL query into XPath text, which QueryProcessor.execute then compiles.
 */
package com.britelin.jaxp;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

/**
 *  XQL query processor: translates XQL to XPath
 */
public class XQLProcessor
    extends QueryProcessor
{
    /**
     *  XQL operators and their XPath forms; XPath comparisons are existential, so $any$ goes
     */
    static Hashtable operators
	= new Hashtable();
    static {
	String[] ops
	    = { "and", "and", "or", "or", "not", "not", "eq", "=", "ne", "!=", "lt", "<",
		"le", "<=", "gt", ">", "ge", ">=", "union", "|", "any", "" };
	// Entries come in pairs: the XQL name, then its XPath form.
	for (int i = 0; i < ops.length; i += 2) {
	    operators.put(ops[i], ops[i + 1]);
	}
    }

    static Pattern token
	= Pattern.compile("\\$(\\w+)\\$|\\[(\\d+)\\]");

    String translate(String query)
	throws XPathExpressionException
    {
	StringBuffer xpath
	    = new StringBuffer();
	Matcher m
	    = token.matcher(query);
	// Each match is replaced in place, so "price $gt$ 10" becomes "price > 10", "//book[0]"
	// becomes "//book[1]", and $any$ becomes nothing.
	while (m.find()) {
	    String op
		= (m.group(1) != null)
		? (String) operators.get(m.group(1))
		// XQL counts from 0, XPath from 1
		: "[" + (Integer.parseInt(m.group(2)) + 1) + "]";
	    // A $word$ missing from the table ends translation with an XPathExpressionException.
	    if (op == null) {
		throw new XPathExpressionException("Unknown XQL operator: " + m.group());
	    }
	    m.appendReplacement(xpath, op);
	}
	m.appendTail(xpath);
	// These plain text replacements run after the token pass, because [end()] holds no digits and
	// is not a token: "//book[end()]" becomes "//book[last()]".
	return xpath.toString()
	    .replace("end()", "last()")
	    .replace("index()", "(position()-1)");
    }
}
