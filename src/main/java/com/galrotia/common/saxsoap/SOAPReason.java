/*
 * Holds the text of a SOAP 1.2 fault Reason, keyed by language, and converts it to and from XML.
 * While parsing, each Text child's xml:lang is remembered, and the parser turns the child's
 * character data into a String and passes it to add, which files it under that language.
 * Serializing writes one Text element per map entry.
 */
package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Part of a {@link SOAPFault}'s details; this provides details about why the soap failed.  Not very useful in general, but here
 * for completeness.
 */
public class SOAPReason implements SOAPManualParse, SOAPManualSerialize {
    /**
     * Maps strings (probably 2-character language codes) to strings (the actual text).
     */
    public HashMap text = new HashMap();
    /**
     * Language of the Text element being parsed. It is set in parseChildStartElement and cleared
     * by add, so each Text child is paired with its own language.
     */
    private transient String lang;

    /**
     * Used internally.
     */
    public void add( String str) throws SAXException {
        // A Text element without an xml:lang attribute leaves lang null, so its content is
        // rejected here instead of being stored under a null key.
        if (lang == null)
            throw new SAXException( "Reason text given without language.\n");
        text.put( lang, str);
        lang = null;
    }

    /**
     * Used internally.
     */
    
    public void serialize(SOAPSerializer ser, String uri, String name)
            throws IOException, SAXException {

        if (uri == null)
            uri = SOAPRegistry.SOAP12_URI;
        // The name argument is ignored; the element is always Reason.
        ser.startElement(uri, "Reason", "env:Reason", null);
        // HashMap iteration order is unspecified, so Text elements need not be written in the
        // order they were parsed or added.
        Iterator keys = text.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            String str = (String)text.get( key);
            AttributesImpl attr = new AttributesImpl();
            attr.addAttribute( "http://www.w3.org/XML/1998/namespace", "lang", "xml:lang", "", key);
            ser.startElement(uri, "Text", "env:Text", attr);
            ser.characters( str.toCharArray(), 0, str.length());
            ser.endElement(uri, "Text", "env:Text");
        }
        ser.endElement(uri, "Reason", "env:Reason");
    }

    // Manual styles can implement this interface...
    public void parseMyStartElement(String namespaceURI, String localName,
                                    String rawName, Attributes attributes) {
    }
    public void parseMyEndElement(String namespaceURI, String localName, String rawName) {
    }
    public Object parseChildStartElement(String namespaceURI, String localName, String rawName,
                                         Attributes attr)
        throws SAXException {
        if (localName.equals( "Text")) {
            lang = attr.getValue( "xml:lang");
            // Returning String.class makes the parser collect the child's text as a String.
            // Because this class has a public add(String), the parser passes that String to add
            // when Text ends.
            return java.lang.String.class;
        } else {
            throw new SAXException( "Illegal child for Reason");
        }
    }
    public boolean parseCharacters(char[] ch, int start, int length) {
        return false;
    }
    public boolean parseIgnorableWhitespace(char[] ch, int start, int length) {
        return false;
    }
}
