/*
 * Collects EntryStatus results while the manual SAX parser walks a response. The element's guid
 * attribute is kept, and each EntryStatus child is built from its status and tradingPartnerId
 * attributes, added to this list and returned to the parser.
 */
package com.galrotia.pcftc.soap;

import com.galrotia.common.saxsoap.SOAPManualParse;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ListEntriesStatus extends ArrayList implements SOAPManualParse
{
   public String guid = "";

   public ListEntriesStatus() { }
   public String getGuid() { return guid; }

   public boolean parseCharacters(char[] ch, int start, int length) {return false;}

   public Object parseChildStartElement(String uri, String lName, String qName, Attributes attrs)
      throws SAXException
   {
      // Matching uses the local name only, so any namespace prefix is ignored; other children get
      // a throwaway Object and are dropped.
      if(lName.equals("EntryStatus"))
      {
         String strStatus = attrs.getValue("status");
         String strId = attrs.getValue("tradingPartnerId");
         EntryStatus es = new EntryStatus(strStatus, strId);
         add(es);
         return es;
      }
      else
      {
         return new Object();
      }
   }

   public void parseMyStartElement(String uri, String lName, String qName, Attributes attrs)
   {
      this.guid = attrs.getValue("guid");
   }

   public boolean parseIgnorableWhitespace(char[] ch, int start, int length) { return false; }

   public void parseMyEndElement(String uri, String lName, String qName)
      throws SAXException {}
}
