package com.britelin.pdom;

import javax.xml.parsers.SAXParserFactory;

/**
 *  Settings of the parsers that build PDOMs from XML
 */
public class PDOMParserFactory {

    SAXParserFactory saxParserFactory
	= SAXParserFactory.newInstance();

    /**
     *  "strip" drops whitespace-only text nodes; another value keeps them
     */
    String whitespacePolicy
	= "preserve";

    public SAXParserFactory getSAXParserFactory() {
	return saxParserFactory;
    }

    public void setWhitespacePolicy(String policy) {
	whitespacePolicy = policy;
    }

    public PDOMParser newParser() {
	return new PDOMParser(this);
    }
}
