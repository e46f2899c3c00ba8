/*
 * Response wrapper holding one RemoteFile that describes a file's state.
 */
package com.galrotia.pcftc.soap;

public class FileStatus 
{
   public RemoteFile file;
}
