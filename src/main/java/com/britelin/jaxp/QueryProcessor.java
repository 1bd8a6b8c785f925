package com.britelin.jaxp;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 *  XPath query processor
 */
public class QueryProcessor {

    XPath xpath
	= XPathFactory.newInstance().newXPath();

    /**
     *  Processor for "XPath" or "XQL", null for another language
     */
    public static QueryProcessor newInstance(String language) {
	if ("XPath".equals(language)) {
	    return new QueryProcessor();
	}
	if ("XQL".equals(language)) {
	    return new XQLProcessor();
	}
	return null;
    }

    public void setPrefixResolver(NamespaceContext resolver) {
	xpath.setNamespaceContext(resolver);
    }

    /**
     *  The query as XPath
     */
    String translate(String query)
	throws XPathExpressionException
    {
	return query;
    }

    /**
     *  Evaluate to a NodeList, or to a string where the result is no node set
     */
    public Object execute(String query, DOMSource source)
	throws XPathExpressionException
    {
	XPathExpression exp
	    = xpath.compile(translate(query));
	try {
	    return exp.evaluate(source.getNode(), XPathConstants.NODESET);
	} catch (XPathExpressionException ex) {
	    return exp.evaluate(source.getNode(), XPathConstants.STRING);
	}
    }

    /**
     *  Evaluate and write each node, or the string, to the serializer
     */
    public void execute(String query, DOMSource source, Serializer serializer)
	throws Exception
    {
	Object result
	    = execute(query, source);
	if (result instanceof NodeList) {
	    NodeList nl
		= (NodeList) result;
	    for (int i = 0; i < nl.getLength(); i++) {
		serializer.writeNode(nl.item(i));
	    }
	} else {
	    serializer.writeText((String) result);
	}
    }
}
