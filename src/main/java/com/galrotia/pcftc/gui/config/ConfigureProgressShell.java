/*
 * Shows a small always-on-top window with a progress bar while the configuration process runs, and
 * reports the outcome through three fields the caller reads after open returns. open builds and
 * centers the window, starts a thread that only posts the work to the SWT UI thread with
 * asyncExec, and then runs the event loop until the window is disposed. The posted task runs
 * PCConfigureWrapper with the bar and label, records a Bailout message or the exception text,
 * marks success only when the bar stands at 100, and disposes the window, which ends the loop.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.PCFTC;

import org.apache.logging.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * A Progress bar that runs the Configure
 */
public class ConfigureProgressShell {

	protected Display m_display = null;
	protected String[] m_commandLineArgs = null; 
	protected Logger m_logger = null; 
	/**
	 * Set only when the bar's selection is 100 once processing returns; the bar itself is handed
	 * to PCConfigureWrapper.
	 */
	protected boolean m_success = false;
	protected String m_runtimeErrorMsg = null;
	/**
	 * True when a Bailout carried exactly the message "config_password_expired".
	 */
	protected boolean m_passwordExpired = false;

	public ConfigureProgressShell(Display display, String[] args, Logger logger) {
	    m_display = display;
	    m_commandLineArgs = args;
	    m_logger = logger;
	}

	public boolean getSuccess(){
		return m_success;
	}

	public boolean isPasswordExpired(){
		return m_passwordExpired;
	}

	public String getRuntimeErrorMsg(){
		return m_runtimeErrorMsg;
	}

	public void open() {
		final Shell shell = new Shell (m_display, SWT.ON_TOP | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
		shell.setSize(200, 120);
		shell.setText("Querying Galrotia for Configuration");

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		shell.setLayout(gridLayout);

		final Label actionLabel = new Label(shell, SWT.CENTER);
		actionLabel.setText("Loading Configuration");
		GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
		labelGD.horizontalSpan = 2;
		actionLabel.setLayoutData(labelGD);

		final ProgressBar bar = new ProgressBar (shell, SWT.SMOOTH);
		bar.setMaximum(100);
		GridData barGD = new GridData(GridData.FILL_HORIZONTAL);
		barGD.heightHint = 30;
		barGD.horizontalSpan = 2;
		bar.setLayoutData(barGD);

		Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");
		// Cancel disposes the window; if the posted task has not started yet, it finds the bar
		// disposed and exits without processing.
		cancelButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		GridData cancelGD = new GridData(GridData.FILL_HORIZONTAL);
		cancelGD.widthHint = 100;
		cancelGD.horizontalSpan = 2;
		cancelButton.setLayoutData(cancelGD);

		// center the shell
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();
		// Example: on a 1920-pixel-wide monitor at x 0, a 200-pixel shell gets x = (1920 - 200) /
		// 2 = 860.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		shell.setLocation (x, y);

		shell.open();

		new Thread() {
			public void run() {
				// The work itself runs on the UI thread, so events are not dispatched while
				// process runs; the new thread only schedules it.
				m_display.asyncExec( new Runnable() {
					public void run() {
						if (bar.isDisposed()) {
							shell.dispose();
							return;
						}

						try {
							PCConfigureWrapper configure = new PCConfigureWrapper(m_display, bar, actionLabel, m_commandLineArgs, m_logger);
							configure.process(PCFTC.PROC_FROM_GUI);
						}
						catch(Bailout b) {
							String temp = b.getMessage();
							// A null or empty Bailout message leaves m_runtimeErrorMsg unchanged.
							if(temp != null && temp.length() > 0) {
								m_runtimeErrorMsg = b.getMessage();
							}
							if("config_password_expired".equals(m_runtimeErrorMsg)){
								m_passwordExpired = true;
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							m_runtimeErrorMsg = e.toString();
						}

						if(bar.getSelection() == 100){
							m_success = true;
						}

						shell.dispose();
					}
				});
			}
		}.start();
		// open blocks here until the window is disposed, either by the task or by Cancel.
		while (!shell.isDisposed()) {
			if (!m_display.readAndDispatch ()) {
				m_display.sleep ();
			}
		}
	}
}
