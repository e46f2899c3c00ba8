package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents a SOAP Fault.
 */
public class SOAPFault implements SOAPManualParse, SOAPManualSerialize {
    // Code and reason are required by SOAP, but they are not enforced here.
    /**
     * The code. 
     */
    public SOAPCode code; // required in 1.1    
    /**
     * The reason or reasons. 
     */
    public SOAPReason reason; // required in 1.1
    /**
     * Additional fault elements. 
     */
    public ArrayList other = new ArrayList();

    /**
     * Add another SOAP fault detail.  It will be serialized in the order added.
     * @param obj Required. Any object to be serialized as part of the fault.  
     */
    public void add( Object obj) {
        other.add( obj);
    }

    /**
     * Used internally.
     */
    public void addCode( String str) {
        code = new SOAPCode();
        code.Value = str;
    }

    /**
     * Used internally.
     */
    public void addReason( String str) {
        if (reason == null)
            reason = new SOAPReason();
        // Keys are the current count as a string: "0", "1", and so on. SOAPReason.serialize writes
        // these keys out as xml:lang values.
        reason.text.put( ""+reason.text.size(), str);
    }

    public void serialize(SOAPSerializer ser, String uri, String name)
            throws IOException, SAXException {

        if (uri == null)
            uri = SOAPRegistry.SOAP12_URI;
        ser.startElement(uri, "Fault", "env:Fault", null);
        // Only the SOAP 1.1 namespace gets flat faultcode and faultstring elements. Any other uri
        // writes nested Code and Reason elements.
        if (uri.equals( SOAPRegistry.SOAP11_URI)) {
            // Each reason text becomes its own faultstring element, in HashMap iteration order.
            if (code != null)
                ser.serialize( uri, "faultcode", code.Value);
            if (reason != null) {
                Iterator iter = reason.text.values().iterator();
                while (iter.hasNext()) {
                    String str = (String)iter.next();
                    ser.serialize( uri, "faultstring", str);
                }
            }
        }
        else {
            ser.serialize( uri, null, code);
            ser.serialize( uri, null, reason);
        }
        // Extra details always come after the code and reason, in the order they were added.
        ser.serialize( uri, null, other);
        ser.endElement(uri, "Fault", "env:Fault");
    }

    // Used for parsing incoming soap.
    private transient boolean is11;
    // Manual styles can implement this interface...
    public void parseMyStartElement(String namespaceURI, String localName,
                                    String rawName, Attributes attributes) {
        // Records whether this fault uses the 1.1 namespace. That flag decides how its children
        // are parsed.
        is11 = namespaceURI.equals( SOAPRegistry.SOAP11_URI);
    }
    public void parseMyEndElement(String namespaceURI, String localName, String rawName) {
    }
    public Object parseChildStartElement(String namespaceURI, String localName, String rawName,
                                         Attributes attr) {
        try {
            // A SOAP 1.2 Code or Reason goes to its field. Returning null leaves the child to the
            // parser's defaults. The public add(Object) accepts any class, so an unmatched child
            // ends up in other.
            if (!is11)
                return localName.equals( "Code") ? getClass().getField( "code") : localName.equals( "Reason") ? getClass().getField( "reason") : null;
            // A returned Method makes the parser build a String from the element's text and pass
            // it to addCode or addReason.
            if (localName.equals( "faultcode"))
                return getClass().getMethod( "addCode", new Class[] {java.lang.String.class});
            else if (localName.equals( "faultstring"))
                return getClass().getMethod( "addReason", new Class[] {java.lang.String.class});
            else
                return null;
        }
        catch (NoSuchMethodException | NoSuchFieldException e) {
            // Reached only if addCode, addReason, code or reason cannot be found publicly. The
            // child then gets the default handling.
            return null;
        }
    }
    public boolean parseCharacters(char[] ch, int start, int length) {
        return false;
    }
    public boolean parseIgnorableWhitespace(char[] ch, int start, int length) {
        return false;
    }
}
