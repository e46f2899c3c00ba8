/*
 * One trading-partner entry that serializes itself by hand: serialize ignores the namespace and
 * name it is given and writes an fta:Entry element in the FTA namespace whose only attribute is
 * tradingPartnerId.
 */
package com.galrotia.pcftc.soap;

import com.galrotia.common.saxsoap.SOAPManualSerialize;
import com.galrotia.common.saxsoap.SOAPSerializer;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Entry implements SOAPManualSerialize
{
   public String tradingPartnerId;

   public Entry() { }

   public Entry(String id)
   {
      this.tradingPartnerId = id;
   }

   public void setTradingPartnerId(String id)
   {
      this.tradingPartnerId = id;
   }

   public String getAppId()
   {
      return tradingPartnerId;
   }

   public void serialize(SOAPSerializer ser, String namespace, String name)
      throws IOException, SAXException
   {
      String uri = "http://xml.galrotia.com/FTA";
      // Start and end are written back to back, so the element has no content; the id goes in as
      // the attribute value as given, even when null.
      ser.startElement(uri, uri, "fta:Entry", createEntryAttributes(tradingPartnerId));
      ser.endElement(uri, "fta:Entry", "");
   }

   public Attributes  createEntryAttributes(String value)
   {
      AttributesImpl atts = new AttributesImpl();
      atts.addAttribute ("", "tradingPartnerId", "tradingPartnerId", "CDATA", value);
      return atts;
   }
}
