package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Writes tags and DOM nodes as XML or HTML
 */
public class Serializer {

    SerializerFactory factory;
    Writer out;
    CharsetEncoder encoder;

    /**
     *  Names of the open elements; whether the element last opened has
     *  element children, or the element last closed is one
     */
    Vector open
	= new Vector();
    boolean child;

    Serializer(SerializerFactory factory, OutputStream os)
	throws IOException
    {
	this.factory = factory;
	Charset charset
	    = Charset.forName(factory.encoding);
	encoder = charset.newEncoder();
	out = new OutputStreamWriter((os == null) ? OutputStream.nullOutputStream() : os, charset);
	if (!factory.html) {
	    out.write("<?xml version=\"1.0\" encoding=\"" + factory.encoding + "\"?>\n");
	}
    }

    /**
     *  Tags
     */
    public void writeStartTag(String name)
	throws IOException
    {
	startTag(name);
	out.write('>');
    }

    public void writeEndTag()
	throws IOException
    {
	String name
	    = (String) open.remove(open.size() - 1);
	if (child) {
	    newLine();
	}
	out.write("</" + name + ">");
	endTag();
    }

    void startTag(String name)
	throws IOException
    {
	if (open.size() > 0) {
	    newLine();
	}
	out.write("<" + name);
	open.addElement(name);
	child = false;
    }

    void endTag()
	throws IOException
    {
	child = true;
	if (open.size() == 0) {
	    out.write('\n');
	}
    }

    /**
     *  With indentation, a new line indented once per open element
     */
    void newLine()
	throws IOException
    {
	if (factory.indentation.length() > 0) {
	    out.write('\n');
	    for (int i = 0; i < open.size(); i++) {
		out.write(factory.indentation);
	    }
	}
    }

    /**
     *  A node: an element with its attributes and children, a document's
     *  children, a comment, a processing instruction, or a value as text
     */
    public void writeNode(Node n)
	throws IOException
    {
	switch (n.getNodeType()) {
	case Node.ELEMENT_NODE:
	    startTag(n.getNodeName());
	    NamedNodeMap attrs
		= n.getAttributes();
	    for (int i = 0; i < attrs.getLength(); i++) {
		out.write(" " + attrs.item(i).getNodeName() + "=\"");
		writeText(attrs.item(i).getNodeValue());
		out.write('"');
	    }
	    if (n.hasChildNodes() || factory.html) {
		out.write('>');
		writeChildren(n);
		writeEndTag();
	    } else {
		open.removeElementAt(open.size() - 1);
		out.write("/>");
		endTag();
	    }
	    break;
	case Node.DOCUMENT_NODE:
	    writeChildren(n);
	    break;
	case Node.COMMENT_NODE:
	    out.write("<!--" + n.getNodeValue() + "-->");
	    break;
	case Node.PROCESSING_INSTRUCTION_NODE:
	    out.write("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
	    break;
	case Node.TEXT_NODE:
	case Node.CDATA_SECTION_NODE:
	case Node.ATTRIBUTE_NODE:
	    writeText(n.getNodeValue());
	}
    }

    void writeChildren(Node n)
	throws IOException
    {
	for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
	    writeNode(c);
	}
    }

    /**
     *  Escaped text; a character the encoding lacks as a character reference
     */
    void writeText(String text)
	throws IOException
    {
	for (int i = 0; i < text.length(); ) {
	    int c
		= text.codePointAt(i);
	    String s
		= new String(Character.toChars(c));
	    i += s.length();
	    out.write((c == '&') ? "&amp;"
		      : (c == '<') ? "&lt;"
		      : (c == '>') ? "&gt;"
		      : (c == '"') ? "&quot;"
		      : encoder.canEncode(s) ? s
		      : "&#" + c + ";");
	}
    }

    public void flush()
	throws IOException
    {
	out.flush();
    }
}
