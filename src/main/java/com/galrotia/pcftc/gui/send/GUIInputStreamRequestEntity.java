package com.galrotia.pcftc.gui.send;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Streams an upload from the send window: the progress label shows the kilobytes sent every
 * 32 kilobytes, and a Cancel in the window stops the upload with an InterruptedIOException.
 */
public class GUIInputStreamRequestEntity implements RequestEntity
{
	protected InputStream m_content = null;
	protected long m_contentLength = 0;
	protected SendProgressShellSharedComponents m_sharedComponents = null;
	protected String m_contentType = null;

	public GUIInputStreamRequestEntity(InputStream content, long contentLength,
			SendProgressShellSharedComponents sharedComponents, String contentType)
	{
		m_content = content;
		m_contentLength = contentLength;
		m_sharedComponents = sharedComponents;
		m_contentType = contentType;
	}

	public boolean isRepeatable()
	{
		return false;
	}

	public void writeRequest(OutputStream out) throws IOException
	{
		byte[] buf = new byte[8192];
		long lBytesSent = 0;
		int len;
		m_sharedComponents.updateOutputWindow();
		while ((len = m_content.read(buf)) >= 0)
		{
			if (!m_sharedComponents.getUserContinue())
				throw new InterruptedIOException("Send processing aborted by user.");
			out.write(buf, 0, len);
			lBytesSent += len;
			// a label each time the upload passes another 32 kilobytes
			if ((lBytesSent - len) / 32768 != lBytesSent / 32768)
			{
				int percentComplete = m_contentLength > 0 ? (int)(lBytesSent * 100 / m_contentLength) : 100;
				m_sharedComponents.setProgressBarLabel("Kilobytes sent: " + lBytesSent / 1024 + " (" + percentComplete + "%).");
			}
		}
		out.flush();
	}

	public long getContentLength()
	{
		return m_contentLength;
	}

	public String getContentType()
	{
		return m_contentType;
	}
}
