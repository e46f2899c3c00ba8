package com.galrotia.common.saxsoap;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Part of a {@link SOAPFault}; this gives more details about what went wrong.  Probably not useful in general.
 */
public class SOAPCode implements SOAPManualSerialize {
    /**
     * The value of this code.
     */
    public String Value;
    /**
     * The subcode of this code.  By default there is no subcode.
     */
    public SOAPCode subcode; // optional

    /** {@inheritDoc} */
    public void serialize(SOAPSerializer ser, String uri, String name)
            throws IOException, SAXException {
        // A null uri or name falls back to these defaults. The prefix is always env:, whatever uri
        // is used.
        if (uri == null)
            uri = SOAPRegistry.SOAP12_URI;
        if (name == null)
            name = "Code";
        ser.startElement(uri, name, "env:"+name, null);
        ser.serialize( uri, "Value", Value);
        // Subcode is optional and is itself a SOAPCode, so codes nest to any depth.
        if (subcode != null)
            ser.serialize( uri, "Subcode", subcode);
        ser.endElement(uri, name, "env:"+name);
    }

}
