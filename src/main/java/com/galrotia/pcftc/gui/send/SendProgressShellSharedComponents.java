package com.galrotia.pcftc.gui.send;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

/**
 * Holds the send dialog's widgets so the send thread can drive them. Every widget change is posted
 * with Display.asyncExec, because SWT widgets may only be touched on the display thread.
 */
public class SendProgressShellSharedComponents {
	protected Display m_display = null;
	protected boolean m_bUserContinue = true;
	protected Button m_cancelButton = null;
	protected Button m_okayButton = null;
	protected Label m_actionLabel = null;
	protected ProgressBar m_progressBar = null;
	protected Text m_outputWindow = null;
	
	protected ByteArrayOutputStream m_baos = null;
	protected PrintStream m_ps = null;
	protected PrintStream m_stdOut = null;
	private boolean bIsOutRedirected = false;
	
	SendProgressShellSharedComponents(Display display, Label actionLabel, ProgressBar progressBar, 
			Text outputWindow, Button cancelButton, Button okayButton) {
		m_display = display;
		m_actionLabel = actionLabel;
		m_progressBar = progressBar;
		m_outputWindow = outputWindow;
		m_cancelButton = cancelButton;
		m_okayButton = okayButton;
	}
	
	//redirect output of "System.out.println" statements to output window
	//when the send process is starting.
	public void directSystemOutToOutputWindow() {
		// The flag stops a second call from saving the capture stream as m_stdOut, which would
		// lose the console stream.
		if(!bIsOutRedirected) {
			m_baos = new ByteArrayOutputStream(4096);
			// Autoflush is on so each println reaches the buffer at once.
			m_ps = new PrintStream(m_baos, true);
			m_stdOut = System.out;
			System.setOut(m_ps);
			bIsOutRedirected =true;
		}
	}
	
	//must reset System.out back to the console. Called when send 
	//process is finished (either due to a success or an error).
	public void restoreSystemOut() {
		if(bIsOutRedirected) {
			try {
				// System.out is put back before the streams close, so later prints never go to a
				// closed stream.
				System.setOut(m_stdOut);
				if(m_baos != null) {
					m_baos.close();
				}
				if(m_ps != null) {
					m_ps.close();
				}
				// The flag is cleared only when nothing threw, so any later call is a no-op.
				bIsOutRedirected = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// This method enables the send thread to call asynch GUI updates safely
	public void setStatus (final int iPercentComplete, final String strAction) {
		final String strMsg;
		if(strAction != null) {
			strMsg = strAction;
		}else {
			strMsg ="";
		}
		
		m_display.asyncExec (new Runnable () {
			public void run () {
				//leave if the dialog window was closed
				if(!m_outputWindow.isDisposed()) {
					m_progressBar.setSelection (iPercentComplete);
					m_actionLabel.setText (strMsg);
					
					// Drains pending events so the bar and label repaint before the runnable
					// returns.
					while (m_display.readAndDispatch ()) {
					  // do nothing
					}
				}
			}
		});
	} // setStatus()
	
	public void updateOutputWindow() {
			m_display.asyncExec (new Runnable () {
				public void run () {
					//leave if the dialog window was closed
					if(!m_outputWindow.isDisposed()) {
						m_outputWindow.append(m_baos.toString());
						// The buffer is reset right after it is shown, so each call appends only
						// the output printed since the previous one.
						m_baos.reset();
						m_outputWindow.update();
					}
				}
			});
	}
	
	public void appendOutputWindow(String strAppendTxt) {

		final String strMsg;
		if(strAppendTxt != null) {
			strMsg = strAppendTxt;
		}else {
			strMsg ="";
		}
		m_display.asyncExec (new Runnable () {
			public void run () {
				if(!m_outputWindow.isDisposed()) {
					m_outputWindow.append(strMsg);
					m_outputWindow.update();
				}
				
			}
		});
	}
	
	public void deactivateCancelButton() {
		m_display.asyncExec (new Runnable () {
			public void run () {
				if(!m_cancelButton.isDisposed()) {
					m_cancelButton.setEnabled(false);
				}
			}
		});
	}
	
	public void finalizeOnSendSuccess() {
		m_display.asyncExec (new Runnable () {
			public void run () {
				if(!m_cancelButton.isDisposed()) {
					m_cancelButton.setEnabled(false);
				}
				
				if(!m_okayButton.isDisposed()) {
					m_okayButton.setEnabled(true);
				}
				
			}
		});
	}
	
	/**
	 * Restore the dialog of how it should appear when the user cancels the send before it is complete (or
	 * the send itself throws an error).
	 */
	public void finalizeOnSendError() {
		
		//Print the captured output line by line; lines that contain either 'ERROR' or 'FATAL'
		//are set off with separator lines so they stand out.
		
		String line = m_baos.toString();
		// Emptied here, so the update below adds only what is printed after this.
		m_baos.reset();
		
		String strEOL = System.getProperty("line.separator");
		// Each line, the last one included, gets strEOL added back when it is appended.
		String[] lines = line.split(strEOL);
		
		for(int i =0; i < lines.length; i++) {
			if(lines[i].contains("FATAL") || lines[i].contains("ERROR")) {
				appendOutputWindow("-------------------------"+ strEOL);
				appendOutputWindow(lines[i] + strEOL);
				appendOutputWindow("-------------------------" + strEOL);
			}else {
				appendOutputWindow(lines[i] + strEOL);
			}
		}
		
		
		appendOutputWindow("SEND FAILED.");
		
		setStatus(100, "SEND FAILED");
		// Flushes anything still left in the capture buffer into the window.
		updateOutputWindow();
		
		
	}
	
	/**
	 * Synchronized so a flag set on the display thread is seen by the send thread.
	 */
	public synchronized boolean getUserContinue() {
		return m_bUserContinue;
	}
	
	public synchronized void setUserContinue(boolean bUserContinue) {
		// This label is shown whatever value is passed in.
		setProgressBarLabel("Canceling: notifying the sending thread...");
		m_bUserContinue = bUserContinue;
	}
	
	public void setProgressBarLabel(String strInMessage) {
		final String strDisplayMsg;
		if(strInMessage != null) {
			strDisplayMsg = strInMessage;
		}else {
			strDisplayMsg ="";
		}
		
		m_display.asyncExec (new Runnable () {
			public void run () {
				if(!m_outputWindow.isDisposed()) {
					m_actionLabel.setText(strDisplayMsg);
					while (m_display.readAndDispatch ()) {
					  // do nothing
					}
				}
				
			}
		});

	}
}
