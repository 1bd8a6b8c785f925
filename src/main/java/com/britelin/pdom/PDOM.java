package com.britelin.pdom;

import com.britelin.ds.DataServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Persistent DOM: a document kept in the root segment of a data server
 *  as int length, the document as XML and, with a structure index, each
 *  element name with its number of elements
 */
public class PDOM {

    String uri;
    DataServer server;
    long root;
    boolean structureIndex;
    Document document;

    /**
     *  Load the document in segment root, or an empty one where root is 0
     */
    PDOM(String uri, DataServer server, long root, boolean structureIndex)
	throws Exception
    {
	this.uri = uri;
	this.server = server;
	this.root = root;
	this.structureIndex = structureIndex;
	DocumentBuilderFactory dbf
	    = DocumentBuilderFactory.newInstance();
	dbf.setNamespaceAware(true);
	DocumentBuilder db
	    = dbf.newDocumentBuilder();
	document = db.newDocument();
	if (root != 0) {
	    byte[] data
		= server.readSegment(root);
	    int length
		= ByteBuffer.wrap(data).getInt();
	    if (length > 0) {
		document = db.parse(new ByteArrayInputStream(data, 4, length));
	    }
	    this.structureIndex = (data.length > 4 + length);
	}
    }

    public Document getDocument() {
	return document;
    }

    /**
     *  The root segment's bytes for the document as it is now
     */
    byte[] toBytes()
	throws Exception
    {
	ByteArrayOutputStream xml
	    = new ByteArrayOutputStream();
	if (document.hasChildNodes()) {
	    TransformerFactory.newInstance().newTransformer()
		.transform(new DOMSource(document), new StreamResult(xml));
	}
	ByteArrayOutputStream bytes
	    = new ByteArrayOutputStream();
	DataOutputStream out
	    = new DataOutputStream(bytes);
	out.writeInt(xml.size());
	xml.writeTo(out);
	if (structureIndex) {
	    Hashtable counts
		= new Hashtable();
	    NodeList elements
		= document.getElementsByTagName("*");
	    for (int i = 0; i < elements.getLength(); i++) {
		String name
		    = elements.item(i).getNodeName();
		Integer n
		    = (Integer) counts.get(name);
		counts.put(name, Integer.valueOf((n == null) ? 1 : n.intValue() + 1));
	    }
	    for (Enumeration e = counts.keys(); e.hasMoreElements(); ) {
		String name
		    = (String) e.nextElement();
		out.writeUTF(name);
		out.writeInt(((Integer) counts.get(name)).intValue());
	    }
	}
	return bytes.toByteArray();
    }

    /**
     *  Write data as the new root segment and free the old one
     */
    void store(byte[] data)
	throws IOException
    {
	long old
	    = root;
	root = server.writeSegment(data);
	server.commit(root);
	if (old != 0) {
	    server.freeSegment(old);
	}
	SharedNodePageCache.pdoms.put(uri + "#" + root, this);
    }

    public void commit()
	throws Exception
    {
	store(toBytes());
    }

    /**
     *  Remove n from the document where it is still attached
     */
    public void deleteNode(Node n) {
	if (n instanceof Attr) {
	    if (((Attr) n).getOwnerElement() != null) {
		((Attr) n).getOwnerElement().removeAttributeNode((Attr) n);
	    }
	} else if (n.getParentNode() != null) {
	    n.getParentNode().removeChild(n);
	}
    }

    /**
     *  Keep only the root segment (with commit: the document as it is now)
     */
    public void defragment(boolean commit)
	throws Exception
    {
	byte[] data
	    = commit ? toBytes() : server.readSegment(root);
	server.truncate();
	root = 0;
	store(data);
    }
}
