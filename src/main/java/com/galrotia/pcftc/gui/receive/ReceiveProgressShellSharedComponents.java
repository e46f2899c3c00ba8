/*
 * Lets a background receive thread drive an SWT progress window. Each UI change is posted to the
 * Display thread, and the posted code checks that the target widget is not disposed before
 * touching it. Standard output can be redirected into an in-memory buffer; its text is later
 * copied into the output text and the buffer is cleared. A synchronized flag carries a cancel
 * request from the GUI to the worker. directSystemOutToOutputWindow must run before
 * updateOutputWindow or finalizeOnReceiveError, because both read the buffer it creates.
 */
package com.galrotia.pcftc.gui.receive;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

/**
 * Enables shared components between threads running the Receive Utility;
 * enabling logging & access to the main GUI.
 * 
 */
public class ReceiveProgressShellSharedComponents {

	protected Display m_display;
	/**
	 * Starts true and is read or written only through the synchronized accessors, so the worker
	 * thread sees a cancel made on another thread.
	 */
	protected boolean m_bUserContinue = true;
	protected Button m_cancelButton;
	protected Button m_okayButton;
	protected Label m_actionLabel;
	protected ProgressBar m_progressBar;
	protected Text m_outputWindow;
	protected ByteArrayOutputStream m_baos;
	protected PrintStream m_ps;
	protected PrintStream m_stdOut;
	/**
	 * Guards against a second redirect, which would otherwise save the redirect stream itself in
	 * m_stdOut and leave nothing real to restore.
	 */
	private boolean bIsOutRedirected = false;


	ReceiveProgressShellSharedComponents(Display display,
			Label actionLabel, ProgressBar progressBar, Text outputWindow, Button cancelButton, Button okayButton) {
		m_display = display;
		m_actionLabel = actionLabel;
		m_progressBar = progressBar;
		m_outputWindow = outputWindow;
		m_cancelButton = cancelButton;
		m_okayButton = okayButton;
	}

	public void directSystemOutToOutputWindow() {
		if (!bIsOutRedirected) {
			m_baos = new ByteArrayOutputStream(4096);
			// Autoflush is on, so each println lands in the buffer right away instead of waiting
			// in the PrintStream.
			m_ps = new PrintStream(m_baos, true);
			m_stdOut = System.out;

			System.setOut(m_ps);
			bIsOutRedirected = true;
		}
	}

	public void restoreSystemOut() {
		if (bIsOutRedirected) {
			try {
				// The saved stream is put back before the buffers close, so later prints never go
				// to a closed stream.
				System.setOut(m_stdOut);
				if (m_baos != null) {
					m_baos.close();
				}
				if (m_ps != null)
					m_ps.close();
				bIsOutRedirected = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public void setStatus(final int iPercentComplete, String strAction) {
		final String strMsg = (strAction != null) ? strAction : "";
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {

					// After the bar and label change, the loop below dispatches pending events
					// until none remain, so the change is painted at once.
					m_progressBar.setSelection(iPercentComplete);
					m_actionLabel.setText(strMsg);

					// update GUI components
					while (m_display.readAndDispatch()) {
						// Do nothing
					}
				}
			}
		});
	}

	public void updateOutputWindow() {
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {
					m_outputWindow.append(m_baos.toString());
					// Clearing right after appending shows each printed line only once across
					// repeated calls.
					m_baos.reset();
					m_outputWindow.update();
				}
			}
		});
	}

	public void appendOutputWindow(String strAppendTxt) {
		final String strMsg = (strAppendTxt != null) ? strAppendTxt : "";
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {
					m_outputWindow.append(strMsg);
					m_outputWindow.update();
				}
			}
		});

	}

	public void deactivateCancelButton() {
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_cancelButton.isDisposed())) {
					m_cancelButton.setEnabled(false);
				}
			}
		});

	}

	public void finalizeOnReceiveSuccess() {
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_actionLabel.isDisposed()))
					m_actionLabel.setText("Success");

				// update GUI
				if (!(m_cancelButton.isDisposed()))
					m_cancelButton.setEnabled(false);
				if (!(m_okayButton.isDisposed()))
					m_okayButton.setEnabled(true);

			}
		});
	}

	public void finalizeOnReceiveError() {

		// Unlike the posted methods, this reads and clears the buffer on the calling thread.
		String line = m_baos.toString();
		// Emptied here, so the update below adds only what is printed after this.
		m_baos.reset();
		String strEOL = System.getProperty("line.separator");
		// For example, "a" + EOL + "ERROR x" + EOL splits into ["a", "ERROR x"]; only the second
		// line is framed by dashed lines.
		String[] lines = line.split(strEOL);

		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains("FATAL") || lines[i].contains("ERROR")) {
				this.appendOutputWindow("-------------------------" + strEOL);
				this.appendOutputWindow(lines[i] + strEOL);
				this.appendOutputWindow("-------------------------" + strEOL);
			}

			else
				this.appendOutputWindow(lines[i] + strEOL);

		}

		// Runnables posted by asyncExec run in posting order, so the echoed lines appear before
		// "RECEIVE FAILED", and any output printed later is appended after it.
		this.appendOutputWindow("RECEIVE FAILED.");
		this.setStatus(100, "RECEIVE FAILED");
		this.updateOutputWindow();
		this.activateOkayButton();
	}

	public synchronized boolean getUserContinue() {
		return (m_bUserContinue);
	}

	public synchronized void setUserContinue(boolean bUserContinue) {

		// The label request is queued before the flag changes, so the user sees it while the
		// worker is still deciding to stop.
		this.setProgressBarLabel("Canceling: notifying the receiving thread...");

		m_bUserContinue = bUserContinue;

	}

	public void setProgressBarLabel(String strInMessage) {
		final String strDisplayMsg = (strInMessage != null) ? strInMessage : "";
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {
					m_actionLabel.setText(strDisplayMsg);

					while (m_display.readAndDispatch()) {
						// Do nothing
					}
				}
			}
		});
	}

	public void setProgressBar(final int iPercentComplete) {
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {
					m_progressBar.setSelection(iPercentComplete);
				}
			}
		});
	}
	
	public void increaseProgressBarValue(final int iPercentAdditional) {
		// syncExec blocks the caller until the read and write finish on the UI thread; for
		// example, a selection of 40 with 15 added becomes 55.
		m_display.syncExec(new Runnable() {
			public void run() {
				if (!(m_outputWindow.isDisposed())) {
					
					int iProgressBarValue = m_progressBar.getSelection();
					m_progressBar.setSelection(iProgressBarValue + iPercentAdditional);
				}
			}
		});

	}
	
	public void activateOkayButton() {
		m_display.asyncExec(new Runnable() {
			public void run() {
				if (!(m_okayButton.isDisposed())) {
					m_okayButton.setEnabled(true);
				}
			}
		});
		
	}

}
