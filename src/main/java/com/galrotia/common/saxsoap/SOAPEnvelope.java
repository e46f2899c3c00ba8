package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SOAP envelope.
 *
 * This class is the root of serialization and deserialization; by default it uses the SOAP 1.1 envelope namespace.
 * The header and body are ArrayLists of their child elements, so their entries must be cast to do something more specific.
 * The header is optional and only serialized when set.
 */
public class SOAPEnvelope implements SOAPManualSerialize, SOAPManualParse {
    public ArrayList header; // optional
    public ArrayList body = new ArrayList(); // required
    
    /** Encodes the SOAPEnvelope
     * @see com.galrotia.common.saxsoap.SOAPSerializer
     */
    public void serialize(SOAPSerializer ser, String uri, String name)
        throws IOException, SAXException {

	// Defaults to the SOAP 1.1 namespace. The same uri is passed on to Header and Body.
	if (uri == null)
            uri = SOAPRegistry.SOAP11_URI;
        // The document start and end bracket the envelope, so serialization starts from this
        // object.
        ser.startDocument();
        ser.startElement(uri, "Envelope", "env:Envelope", null);
        if (header != null)
            ser.serialize( uri, "Header", header);
        ser.serialize( uri, "Body", body);
        ser.endElement(uri, "Envelope", "env:Envelope");
        ser.endDocument();
    }

    // Decoders
    public void parseMyStartElement(String namespaceURI, String localName,
                                    String rawName, Attributes attributes) {
    }
    public void parseMyEndElement(String namespaceURI, String localName, String rawName) {
    }
    public Object parseChildStartElement(String namespaceURI, String localName, String rawName,
                                         Attributes attributes)
        throws SAXException {
	if (localName.equals("Header")) {
            // Each Header element gets a fresh list, so a second Header discards the children of
            // the first.
            header = new ArrayList();
            return header;
        } else if (localName.equals("Body")) {
            // The existing list is returned, so parsed children are appended to whatever body
            // already holds.
            return body;
        } else {
            // Only Header and Body may appear directly under the envelope.
            throw new SAXException("Unrecognized sub-element for SOAPEnvelope!");
        }
    }
    public boolean parseCharacters(char[] ch, int start, int length) {
        return false;
    }
    public boolean parseIgnorableWhitespace(char[] ch, int start, int length) {
        return false;
    }
}
