package com.galrotia.pcftc.gui.receive;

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
import org.eclipse.swt.widgets.Text;

/**
 * <P>Creates a progress dialog box as well as a Thread to perform the actual receive operation.
 * These both communicate with each other through shared components (a data object called ReceiveProgressShellSharedComponents).
 * The shell runs the UI while the Thread reports its state through the shared components.</P>
 */
public class ReceiveProgressShell
{
	
	protected Display m_display = null;
	protected String[] m_args = null;
	protected Logger m_logger = null;
	protected boolean m_success = false;
	protected static boolean m_internal = false;
	protected ReceiveProgressShellSharedComponents m_sharedComponents = null;
	
	/**
	 * <P>Basic constructor.</P>
	 * @param display - the Display to use for the SWT components.
	 * @param args - the arguments to pass to the receive processing.
	 * @param logger
	 */
	public ReceiveProgressShell(Display display, String args[], Logger logger)
	{
		m_display = display;
		m_args = args;
		m_logger = logger;
	}
	
	/**
	 * <P>Returns if the receive was a success or not.</P>
	 * @return - True if receive was a success, false otherwise.
	 */
	public boolean getSuccess()
	{
		// True only after the OK button was pressed; closing through the window trim leaves it
		// false.
		return m_success;
	}
	
	/**
	 * <P>Opens the receive progress dialog.  The actual receive operation is executed as
	 * a Thread.  This Thread updates a set of shared components that this dialog "watches" for state.</P>
	 */
	public void open()
	{
		
		// MAIN SHELL
		final Shell shell = new Shell(m_display, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setSize(400, 200);
		shell.setText("Querying ExampleCorp for Files");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.makeColumnsEqualWidth = true;
		shell.setLayout(gridLayout);
		
		// LABEL REFERENCING CURRENT ACTION
		final Label actionLabel = new Label(shell, SWT.CENTER);
		actionLabel.setText("Receiving");
		GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
		labelGD.horizontalSpan = 2;
		actionLabel.setLayoutData(labelGD);
		
		// PROGRESS BAR
		final ProgressBar bar = new ProgressBar(shell, SWT.SMOOTH);
		bar.setMaximum(100);
		GridData barGD = new GridData(GridData.FILL_HORIZONTAL);
		barGD.heightHint = 30;
		barGD.horizontalSpan = 2;
		bar.setLayoutData(barGD);
		
		// OKAY BUTTON (disabled by default)
		final Button okayButton = new Button(shell, SWT.PUSH);
		okayButton.setText("OK");
		okayButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				m_success = true;
				shell.dispose();
			}
		});
		// Disabled at first; it is handed to the shared components along with the other widgets.
		okayButton.setEnabled(false);
		GridData okayGD = new GridData(GridData.FILL_HORIZONTAL);
		okayGD.widthHint = 100;
		okayButton.setLayoutData(okayGD);
		
		// CANCEL BUTTON (enabled by default)
		final Button cancelButton = new Button(shell, SWT.PUSH);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Cancel only clears a flag in the shared components, and the receiving thread has
				// to notice it. Both buttons are disabled so the request cannot be repeated or
				// overridden.
				cancelButton.setEnabled(false);
				okayButton.setEnabled(false);
				actionLabel.setText("Canceling: notifying the receiving thread...");
				// This listener runs from the event loop, which starts only after
				// m_sharedComponents has been created.
				m_sharedComponents.setUserContinue(false);
			}
		});
		GridData cancelGD = new GridData(GridData.FILL_HORIZONTAL);
		cancelGD.widthHint = 100;
		cancelButton.setLayoutData(cancelGD);
		
		// OUTPUT WINDOW
		Text outputWindow = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData textGD = new GridData(GridData.FILL_BOTH);
		textGD.horizontalSpan = 2;
		outputWindow.setLayoutData(textGD);
		
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		
		Rectangle bounds = primary.getBounds();
		Rectangle rect = shell.getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		shell.setLocation(x, y);
		shell.open();
		
		// create shared components and then thread to perform processing
		m_sharedComponents = new ReceiveProgressShellSharedComponents(m_display, actionLabel, bar, outputWindow, cancelButton, okayButton);
		ReceiveThread receiveThread = new ReceiveThread(m_sharedComponents, m_args, m_logger);
		receiveThread.start();
		
		while (!shell.isDisposed())
		{
			// Events are pumped here so the dialog stays responsive while the thread updates it.
			if (!m_display.readAndDispatch()) m_display.sleep();
		}
		
	}
	
}
