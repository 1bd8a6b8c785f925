/*
 * Fills a PDOM's in-memory document from an XML source and, under the strip policy, removes
 * whitespace-only text. Nothing is committed to the data server here.
 */
package com.britelin.pdom;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 *  Builds XML into a PDOM's document
 */
public class PDOMParser {

    PDOMParserFactory factory;

    PDOMParser(PDOMParserFactory factory) {
	this.factory = factory;
    }

    public void parse(String xmlUri, PDOM pdom)
	throws Exception
    {
	// An identity transform feeds the events of a SAX parser built with the factory's settings
	// into the PDOM's own document, adding the parsed nodes to it.
	TransformerFactory.newInstance().newTransformer()
	    .transform(new SAXSource(factory.saxParserFactory.newSAXParser().getXMLReader(),
				     new InputSource(xmlUri)),
		       new DOMResult(pdom.getDocument()));
	if ("strip".equals(factory.whitespacePolicy)) {
	    strip(pdom.getDocument());
	}
    }

    /**
     *  Drop the whitespace-only text nodes below n
     */
    static void strip(Node n) {
	Node c
	    = n.getFirstChild();
	while (c != null) {
	    // The next sibling is taken before c may be removed, since a removed node has no siblings.
	    Node next
		= c.getNextSibling();
	    if ((c.getNodeType() == Node.TEXT_NODE)
		&& (c.getNodeValue().trim().length() == 0)) {
		n.removeChild(c);
	    } else {
		strip(c);
	    }
	    c = next;
	}
    }
}
