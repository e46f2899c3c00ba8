package com.galrotia.common.saxsoap;

import java.io.IOException;

import org.xml.sax.SAXException;

/** 
 * Tells that this class can take care of it's own 'serialization'
 */

public interface SOAPManualSerialize  {
    /**
     * Manually serialize elements to an output thru the SOAPSerializer.
     * @param ser SOAPSerializer instance, used to communicate to (put elements into) the OutputStream.
     * @param uri The OPTIONAL uri of the element.
     * @param name The (OPTIONAL, though courtesy dictates that it be provided) name of the xml element.
     * @exception java.io.IOException Writing to the output failed. 
     */
    void serialize( SOAPSerializer ser, String uri, String name) throws IOException, SAXException;
}
