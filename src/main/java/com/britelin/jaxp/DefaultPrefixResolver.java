/*
 * Maps prefixes to namespace URIs for XPath, answering lookups in both directions from one
 * Hashtable.
 */
package com.britelin.jaxp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 *  Namespace URIs bound to prefixes
 */
public class DefaultPrefixResolver
    implements NamespaceContext
{
    Hashtable namespaces
	= new Hashtable();

    /**
     * Binding a prefix again replaces its URI.
     */
    public void setNamespaceForPrefix(String prefix, String uri) {
	namespaces.put(prefix, uri);
    }

    public String getNamespaceURI(String prefix) {
	String uri
	    = (String) namespaces.get(prefix);
	// An unbound prefix yields XMLConstants.NULL_NS_URI rather than null.
	return (uri == null) ? XMLConstants.NULL_NS_URI : uri;
    }

    public String getPrefix(String uri) {
	Iterator prefixes
	    = getPrefixes(uri);
	// Where several prefixes share the uri, which one comes first depends on Hashtable order.
	return prefixes.hasNext() ? (String) prefixes.next() : null;
    }

    public Iterator getPrefixes(String uri) {
	Vector prefixes
	    = new Vector();
	for (Enumeration e = namespaces.keys(); e.hasMoreElements(); ) {
	    Object prefix
		= e.nextElement();
	    // Each lookup scans every binding.
	    if (uri.equals(namespaces.get(prefix))) {
		prefixes.addElement(prefix);
	    }
	}
	return prefixes.iterator();
    }
}
