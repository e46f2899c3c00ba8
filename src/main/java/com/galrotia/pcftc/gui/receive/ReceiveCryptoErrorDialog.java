package com.galrotia.pcftc.gui.receive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * <P>The pop-up generated when a crypto integrity exception occurs during receiving
 * of a specific file.</P>
 */
public class ReceiveCryptoErrorDialog
extends Dialog
{
	protected File m_file = null;
	protected File m_fileState = null;
	protected String m_message = null;
	protected String m_senderName = null;
	/**
	 * Result of open(): it stays SWT.CANCEL unless a copy finishes without an exception.
	 */
	protected int m_result = SWT.CANCEL;

	public ReceiveCryptoErrorDialog(Shell parent)
	{
		super(parent);
	}

	public ReceiveCryptoErrorDialog(Shell parent, int style)
	{
		super(parent, style);
	}
	
	/**
	 * Sets the m_file in question.  Moves are based off of this file.
	 * NOTE: this must be non-null if the "Move" button is requested!
	 * @param file
	 */
	public void setFile(File file)
	{
		m_file = file;
	}
	
	/**
	 * <P>Sets the state file for this file.</P>
	 * @param stateFile
	 */
	public void setStateFile(File stateFile)
	{
		m_fileState = stateFile;
	}
	
	/**
	 * Sets the message to be displayed in this crypto error dialog.
	 * @param message
	 */
	public void setMessage(String message)
	{
		m_message = message;
	}

	/**
	 * Sets the sender name.
	 * @param trader
	 */
	public void setSenderName(String trader)
	{
		m_senderName = trader;
	}
	
	/**
	 * Opens the dialog and blocks until it is closed.
	 * @return SWT.OK if the file was moved, SWT.CANCEL otherwise.
	 */
	public int open()
	{
		// Centres the shell on the primary monitor and runs its own event loop, so this call
		// blocks until the shell closes.
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText("Receive Decryption Error");
		createContents(shell);
		shell.pack();
		
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		// E.g. a 1920-wide monitor at x 0 and a 400-wide shell give x = 760.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch()) display.sleep();
		}
		return m_result;
	}
	
	protected void createContents(final Shell shell)
	{
		shell.setLayout(new GridLayout(2, true));
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalSpan = 2;
		
		Label headerLabel = new Label(shell, 1);
		// setFile() must be called before open(), or this line fails; an unset sender name shows
		// as "null".
		headerLabel.setText("An error has occurred while receiving a file named [" + m_file.getName() + "] from [" + m_senderName + "].  The specific error is:");
		headerLabel.setLayoutData(gridData);
		
		Label messageLabel = new Label(shell, SWT.NONE);
		messageLabel.setText(m_message);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalSpan = 2;
		messageLabel.setLayoutData(gridData);
		
		Button moveButton = new Button(shell, SWT.PUSH);
		moveButton.setText("Move");
		moveButton.setToolTipText("Moves the file out to another location for manual processing");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 200;
		moveButton.setLayoutData(gridData);
		
		Button ignoreButton = new Button(shell, SWT.PUSH);
		ignoreButton.setText("Ignore");
		ignoreButton.setToolTipText("Ignores the error for now, allowing the user to fix the Decryption settings and reprocess");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gridData.widthHint = 200;
		ignoreButton.setLayoutData(gridData);
		
		
		// Ignore closes without copying, so open() returns SWT.CANCEL.
		ignoreButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				shell.close();
			}
		});
		
		moveButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
				fileDialog.setText("Save as");
				String path = fileDialog.open();
				boolean escapeLoop = false;
				// Cancelling the save dialog asks for confirmation: OK abandons the move and the
				// result stays CANCEL, while Cancel reopens the save dialog.
				while(path == null && !escapeLoop)
				{
					MessageBox messageBox = new MessageBox(shell, SWT.OK | SWT.CANCEL);
					messageBox.setMessage("Cancelling this action could block future processing.  Do you want to continue?");
					if(SWT.OK == messageBox.open())
					{
						escapeLoop = true;
					}
					else
					{
						path = fileDialog.open();
					}
				}
				if(!escapeLoop)
				{
					File output = new File(path);
					BufferedInputStream bis = null;
					BufferedOutputStream bos = null;
					try
					{
						// copy stream from file to new file
						bis = new BufferedInputStream(new FileInputStream(m_file));
						// false means an existing file at the chosen path is overwritten, not
						// appended to.
						bos = new BufferedOutputStream(new FileOutputStream(output, false));
						byte[] buffer = new byte[1024];
						int length = bis.read(buffer);
						// read() returns -1 at end of file, which ends the loop.
						while(length > 0)
						{
							bos.write(buffer, 0, length);
							length = bis.read(buffer);
						}
						// report success ONLY if copy was successful
						m_result = SWT.OK;
					}
					catch(Exception e)
					{
						// On any copy error the result stays SWT.CANCEL.
						e.printStackTrace();
					}
					finally
					{
						// close all streams!
						try
						{
							if(bis != null)
							{
								bis.close();
								bis = null;
							}
							if(bos != null)
							{
								// Flushed before close so the buffered bytes are written to the
								// output file.
								bos.flush();
								bos.close();
								bos = null;
							}
						}
						catch(Exception e)
						{
							// Bytes that could not be flushed or closed leave the copy incomplete.
							m_result = SWT.CANCEL;
							e.printStackTrace();
						}
					}
				}
				// Closes in every case, which ends the loop in open().
				shell.close();
			}
		});
	}

}
