/*
 * Request body for the GetFileStatus SOAP action, carrying the path of the file in question in
 * PathInfo.
 */
package com.galrotia.pcftc.soap;

public class GetFileStatus
{
   public String PathInfo;
   
   public static transient String action = "http://soap.galrotia.com/1.1/" +
                                           "PartnerConnect/GetFileStatus";
   
   public GetFileStatus() { }
   
   public GetFileStatus(String path) { this.PathInfo = path; }
}
