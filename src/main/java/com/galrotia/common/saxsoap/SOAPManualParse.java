package com.galrotia.common.saxsoap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An interface which allows you to manually parse xml.
 */
public interface SOAPManualParse 
{
    /**
     * This method is called from the parser when the start element (&ltfoo>) of this object is found,
     * after the object has been created and before its children are parsed.
     */
    void parseMyStartElement(String namespaceURI, String localName,
                                    String rawName, Attributes attributes)
        throws 
        SAXException;
	
	/**
     * This method is called from the parser when the end element (&lt/foo>) of this object is found.
     * The children in the subtree have already been parsed.
     */
    void parseMyEndElement(String namespaceURI, String localName, String rawName)
        throws 
        SAXException;
	/**
     * Called for the start element of a child within this element, not for this element itself.
     * The result tells the parser how to handle the child: a Field to assign it to,
     * a Method (add) taking the child, a Class to instantiate, or an object to use as the child.
     * Returning null leaves the choice to the parser.
     */
    Object parseChildStartElement(String namespaceURI, String localName, String rawName,
                                         Attributes attributes)
        throws 
        SAXException;
	/**
     * Called when there are normal character data encountered within the element.  This might not be called
     * if the data is whitespace, depending on the XML parser.
     * Returns true if the text was consumed; otherwise text that is not all whitespace is an error.
     */
    boolean parseCharacters(char[] ch, int start, int length)
	
	throws 
        SAXException;
	
	/**
     * Called when there is ignorable whitespace within an element.  
     * 
     * Unlike parseCharacters, the XML parser only reports ignorable whitespace under certain conditions,
     * so this method may never be called.
     * Returns true if the text was consumed; otherwise text that is not all whitespace is an error.
     */
    boolean parseIgnorableWhitespace(char[] ch, int start, int length)
        throws SAXException;

}
