/*
 * Holds one partner's status read from a SOAP response by the manual SAX parser:
 * parseMyStartElement copies the tradingPartnerId and status attributes, and nothing from text or
 * child elements is kept.
 */
package com.galrotia.pcftc.soap;

import com.galrotia.common.saxsoap.SOAPManualParse;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntryStatus implements SOAPManualParse
{
   public String tradingPartnerId;
   public String status;

   public EntryStatus()
   {
      this.tradingPartnerId = "";
      this.status = "";
   }

   public EntryStatus(String strStatus, String strId)
   {
      this.status = strStatus;
      this.tradingPartnerId = strId;
   }

   public String getStatus()
   {
      return status;
   }

   public String getTradingPartnerId()
   {
      return tradingPartnerId;
   }

   public boolean parseCharacters(char[] ch, int start, int length)
   {
      return false;
   }

   public Object parseChildStartElement(String uri, String lName, String qName, Attributes attrs)
      throws SAXException
   {
      // Nested elements are handed a throwaway Object, so nothing under this element is stored.
      return new Object();
   }

   public void parseMyStartElement(String uri, String lName, String qName, Attributes attrs)
   {
      // getValue returns null for an absent attribute, which replaces the empty-string defaults
      // set by the no-arg constructor.
      this.tradingPartnerId = attrs.getValue("tradingPartnerId");
      this.status = attrs.getValue("status");
   }

   public boolean parseIgnorableWhitespace(char[] ch, int start, int length)
   {
      return false;
   }

   public void parseMyEndElement(String uri, String lName, String qName)
      throws SAXException
   {}
}
