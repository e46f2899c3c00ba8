/*
 * Carries one transfer item: a file with its MD5 and guid, a broadcast flag with a receiver list,
 * and a size in megabytes. The two-argument constructor makes a non-broadcast item. shallowCopy
 * shares the same receiver list object and leaves the size at 0.0.
 */
package com.galrotia.pcftc;

import java.io.File;
import java.util.List;

public class FileInfo
{
	private File file = null;
	private String md5 = null;
	private String guid = null;
	private boolean isBroadcastFile;
	private List<String> receiverList;
	private double fileSizeMB = 0.0;
	
	public FileInfo(File file, String md5)
	{
		this.file = file;
		this.md5 = md5;
		this.isBroadcastFile = false;
	}
	public FileInfo(File file, String md5, String guid,boolean isBroadcastFile, List<String> receiverList)
	{
		this.file = file;
		this.md5 = md5;
		this.guid = guid;
		this.isBroadcastFile = isBroadcastFile;
		this.receiverList = receiverList;
	}
	public FileInfo shallowCopy()
	{
		return new FileInfo(file,md5,guid,isBroadcastFile,receiverList);
	}
	public File getFile()
	{
		return file;
	}
	public void setFile(File file)
	{
		this.file = file;
	}
	public String getMD5()
	{
		return md5;
	}
	public void setMD5(String md5)
	{
		this.md5 = md5;
	}
	public String getGuid()
	{
		return guid;
	}
	public void setGuid(String guid)
	{
		this.guid = guid;
	}
	public List<String> getReceiverList()
	{
		return(this.receiverList);
	}
	public boolean isBroadcastFile()
	{
		return(isBroadcastFile);
	}
	/**
	 * Converts bytes to binary megabytes: 3145728 bytes / 2^20 gives 3.0.
	 */
	public void setFileSizeMB(long size)
	  {
		// Convert to MB
		this.fileSizeMB = ((size) / Math.pow(2, 20));
	  }
	public double getFileSizeMB()
	  {
		  return(this.fileSizeMB);
	  }
}
