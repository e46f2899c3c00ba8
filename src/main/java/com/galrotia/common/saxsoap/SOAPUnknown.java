package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For unknown elements.  Will reserialize unknowns.
 */
public class SOAPUnknown extends ArrayList implements SOAPManualParse, SOAPManualSerialize {

	String uri;
	String lName;
	String qName;
	Attributes attributes;

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualParse#parseMyStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void parseMyStartElement(String uri, String lName, String qName, Attributes attrs) {
		// Parsing keeps the element's own names and attributes and only its text.
		// parseChildStartElement returns null, so this class adds nothing to the list for child
		// elements.
		this.uri = uri;
		this.lName = lName;
		this.qName = qName;
		this.attributes = attrs; 
	}

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualParse#parseMyEndElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void parseMyEndElement(String uri, String lName, String qName) {
		// do nothing
	}

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualParse#parseChildStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public Object parseChildStartElement(String uri, String lName, String qName, Attributes attrs) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualParse#parseCharacters(char[], int, int)
	 */
	public boolean parseCharacters(char[] ch, int start, int length) {
		add(new String(ch, start, length));
		return true;
	}

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualParse#parseIgnorableWhitespace(char[], int, int)
	 */
	public boolean parseIgnorableWhitespace(char[] ch, int start, int length) {
		// Whitespace is kept alongside text so reserialization reproduces it in document order.
		add(new String(ch, start, length));
		return true;
	}

	/* (non-Javadoc)
	 * @see com.galrotia.common.saxsoap.SOAPManualSerialize#serialize(com.galrotia.common.saxsoap.SOAPSerializer, java.lang.String, java.lang.String)
	 */
	public void serialize(SOAPSerializer ser, String uri, String name) throws IOException, SAXException {
		// The recorded namespace, local and qualified names and attributes are written, not those
		// passed in.
		ser.startElement(this.uri, lName, qName, attributes);
		Iterator iter = iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof String) {
				String str = (String)obj;
				ser.characters(str.toCharArray(), 0, str.length());
			} else {
				// Non-text items must be registered or manually serializable, or serialize throws.
				ser.serialize(obj);
			}
		}
		ser.endElement(this.uri, lName, qName);
	}

}
