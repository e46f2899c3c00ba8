/*
 * Public fields describing one file on the remote side; add does nothing.
 */
package com.galrotia.pcftc.soap;

public class RemoteFile 
{
   public String PathInfo;
   public long Length;
   public String MD5;
   public int Status;
   public int RetryCount;
   
   public void add(Object obj) {
   }
}
