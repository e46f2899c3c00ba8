/*
 * Empty request body whose static action names the ListFiles SOAP call.
 */
package com.galrotia.pcftc.soap;

public class ListFiles
{
   public static transient String action = "http://soap.galrotia.com/1.1/" +
                                           "PartnerConnect/ListFiles";
   public ListFiles() { }
}
