package com.britelin.jaxp;

import com.britelin.ds.DataServerFactory;
import com.britelin.pdom.PDOMFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  Resolves a URI to a DOM source: a PDOM for a registered data
 *  server scheme, else a parsed XML file or URL
 */
public class URIResolver
    implements javax.xml.transform.URIResolver
{
    DocumentBuilderFactory xmlFactory
	= DocumentBuilderFactory.newInstance();

    public static URIResolver newInstance() {
	return new URIResolver();
    }

    /**
     *  Parser factory for XML files and URLs
     */
    public DocumentBuilderFactory getXMLFactory() {
	return xmlFactory;
    }

    /**
     *  Resolve href to a DOM source
     */
    public Source resolve(String href, String base)
	throws TransformerException
    {
	try {
	    DataServerFactory dsf
		= DataServerFactory.getFactory(href);
	    if (dsf != null) {
		return new DOMSource(new PDOMFactory(dsf).openFromURI(href).getDocument());
	    }
	    DocumentBuilder db
		= xmlFactory.newDocumentBuilder();
	    // Validity errors end the parse like well-formedness errors
	    db.setErrorHandler(new DefaultHandler() {
		    public void error(SAXParseException ex)
			throws SAXParseException
		    {
			throw ex;
		    }
		});
	    return new DOMSource(db.parse(href));
	} catch (Exception ex) {
	    throw new TransformerException(ex);
	}
    }
}
