/*
 * Its static action hides the parent's and names GetOutboxFileStatus instead; the PathInfo request
 * body is inherited unchanged.
 */
package com.galrotia.pcftc.soap;

public class GetOutboxFileStatus extends GetFileStatus
{
   public static transient String action = "http://soap.galrotia.com/1.1/" +
                                           "PartnerConnect/GetOutboxFileStatus";
   
   public GetOutboxFileStatus() { }
   
   public GetOutboxFileStatus(String path) { super(path); }
}
