package com.galrotia.pcftc.gui.receive;

import com.galrotia.common.saxsoap.SOAPEnvelope;
import com.galrotia.pcftc.Receive;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * <P>This wrapper allows the ReceiveProgressShell to have control over Receive's processing at certain
 * stages so that the user knows what's going on.</P>
 */
public class PCReceiveWrapper extends Receive
{

	protected ReceiveProgressShellSharedComponents m_sharedComponents = null;
	protected int m_percentPerFile = 0;
	
	public PCReceiveWrapper(ReceiveProgressShellSharedComponents sharedComponents, String[] args, Logger logger)
	{
		super(sharedComponents, args, logger);
		// The same shared components are also given to the superclass.
		m_sharedComponents = sharedComponents;
	}

	@Override
	public void doReceive(String trader, List filePattern) throws InterruptedIOException
	{
		// A cancellation is rethrown as a new InterruptedIOException with the same message; the
		// original stack trace is not kept.
		m_sharedComponents.setStatus(0, "Initializing");
		try
		{
			super.doReceive(trader, filePattern);
		}
		catch(InterruptedIOException ioe)
		{
			System.out.println("Receive processing terminated by user.");
			throw new InterruptedIOException(ioe.getMessage());
		}
	}

	@Override
	public List getFileList(String trader, List filenames)
	{
		m_sharedComponents.setProgressBar(100);
		m_sharedComponents.setStatus(10, "Getting File List");
		List files = super.getFileList(trader, filenames);
		System.out.println("==> File List Length: [" + files.size() + "]");
		// Zero files is handled apart, which also avoids dividing by zero. Otherwise the division
		// is integer: 4 files give 18 each (72 in total), and more than 75 files give 0.
		if(files.size() == 0)
		{
			m_sharedComponents.setStatus(100, "No files to pickup");
		}
		else
		{
			// 75%: 25% for beginning operations, 75% for actual file processing
			m_percentPerFile = 75 / files.size();
		}
		return files;
	}

	@Override
	public SOAPEnvelope sendSOAP(SOAPEnvelope request, String action)
	{
		m_sharedComponents.setProgressBar(25);
		return super.sendSOAP(request, action);
	}

	@Override
	public String receiveFile(File file, String target, String filename, Long size) throws InterruptedIOException
	{
		String md5 = null;
		try
		{
			md5 = super.receiveFile(file, target, filename, size);
		}
		catch(InterruptedIOException ioe)
		{
			System.out.println("Receive processing terminated by user.");
			throw new InterruptedIOException(ioe.getMessage());
		}
		// Progress moves only after a file is received; a cancellation skips it.
		m_sharedComponents.increaseProgressBarValue(m_percentPerFile);
		return md5;
	}
	
	@Override
	protected void endAttempt(List<Object[]> files)
	{
		// no files left: fill the progress bar, otherwise retry the rest
		if(files.size() == 0)
		{
			m_sharedComponents.setProgressBar(100);
		}
		else
		{
			// The share is recomputed for the files still left, e.g. 3 left gives 25 each.
			m_sharedComponents.setStatus(25, "Retrying Receive");
			// don't forget to re-set m_percentPerFile...
			m_percentPerFile = 75 / files.size();
		}
	}
	
	@Override
	protected void setStatus(int percentComplete, String action)
	{
		m_sharedComponents.setStatus(percentComplete, action);
	}

	@Override
	protected void updateOutputWindow()
	{
		m_sharedComponents.updateOutputWindow();
	}
	
	@Override
	protected boolean popupGUIErrorMessage(String errorMessageCode, File dataFile, File stateFile, String strMD5, String trader)
	{
		final boolean[] returnValue = {false};
		// This runs on the receive thread, so the dialog is opened on the program's display thread,
		// which this thread waits for. Returns true only when the dialog reports SWT.OK, meaning the
		// file was copied.
		final Display display = m_sharedComponents.m_display;
		display.syncExec(() -> {
			Shell parent = new Shell(display);
			ReceiveCryptoErrorDialog errorDialog = new ReceiveCryptoErrorDialog(parent, SWT.DIALOG_TRIM);
			errorDialog.setText("Decryption Error");
			errorDialog.setMessage(m_messageLocalizer.getLocalizedMsg(errorMessageCode, new Object[]{"[file: " + dataFile.getName(), "MIC: " + strMD5 + "]"}));
			errorDialog.setFile(dataFile);
			errorDialog.setStateFile(stateFile);
			errorDialog.setSenderName(trader);
			int value = errorDialog.open();
			// The dialog's parent is made for this call alone, so it goes with it.
			parent.dispose();
			if(value == SWT.OK)
			{
				returnValue[0] = true;
			}
		});
		return returnValue[0];
	}
	
}
