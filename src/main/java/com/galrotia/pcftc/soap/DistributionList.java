/*
 * Request body for the ExchangeDynamicDL SOAP action: a file name plus a list of Entry items
 * appended through addListEntry, with the static action field holding the action URI.
 */
package com.galrotia.pcftc.soap;

public class DistributionList
{
   public String FileName;
   public ListEntries ListEntries = new ListEntries();
   
   public static transient String action = "http://soap.galrotia.com/1.1/" +
                                           "PartnerConnect/ExchangeDynamicDL";
   
   public void setFileName(String name)
   {
      this.FileName = name;
   }
   
   public String getFilename()
   {
      return FileName;
   }
   
   public void addListEntry(Entry entry)
   {
      ListEntries.add(entry);
   }
}
