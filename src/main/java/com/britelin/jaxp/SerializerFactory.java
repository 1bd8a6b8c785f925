package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  Serializer settings for XML or HTML output
 */
public class SerializerFactory {

    boolean html;
    String encoding
	= "UTF-8";
    String indentation
	= "";

    /**
     *  Factory for type "XML" or "HTML"
     */
    public static SerializerFactory newInstance(String type) {
	if (!"XML".equals(type) && !"HTML".equals(type)) {
	    throw new IllegalArgumentException("Unknown serializer type: " + type);
	}
	SerializerFactory factory
	    = new SerializerFactory();
	factory.html = "HTML".equals(type);
	return factory;
    }

    public void setMimeEncoding(String encoding) {
	this.encoding = encoding;
    }

    public void setIndentationString(String indentation) {
	this.indentation = indentation;
    }

    /**
     *  Serializer writing to out, or to nothing where out is null
     */
    public Serializer newSerializer(OutputStream out)
	throws IOException
    {
	return new Serializer(this, out);
    }
}
