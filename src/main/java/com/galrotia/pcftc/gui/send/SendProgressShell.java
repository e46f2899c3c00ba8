package com.galrotia.pcftc.gui.send;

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
 * Progress dialog for a send. It creates the shared components and then
 * starts a SendThread that reports its progress to them.
 *
 */
public class SendProgressShell {
	
	protected Display m_display = null;
	protected String[] m_args = null;
	protected Logger m_logger = null;
	protected Thread m_sendThread = null;
	protected SendTableComposite m_sendComposite = null;
	protected SendProgressShellSharedComponents m_sharedComponents = null;
	
	public SendProgressShell(Display display, String[] args, Logger inLogger) {
		m_display = display;
		m_args = args;
		m_logger = inLogger;
	}
	
	public void open() {
		
		// Create Shell
		final Shell shell = new Shell(m_display, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setSize(400, 200);
		shell.setText("Sending");
		
		// Give shell grid layout
	    GridLayout gridLayout = new GridLayout();
	    gridLayout.numColumns = 2;
	    gridLayout.makeColumnsEqualWidth = true;
	    shell.setLayout(gridLayout);
	    	   
        
		
	    // Add a label
		Label actionLabel = new Label(shell, SWT.CENTER);
		actionLabel.setText("Sending");
		
		// Add layout info to label
		GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
		labelGD.horizontalSpan = 2;
		actionLabel.setLayoutData(labelGD);
		
		
		// Add progress bar
		ProgressBar bar = new ProgressBar(shell, SWT.SMOOTH);
	    bar.setMaximum(100);
	    
	    // Add layout info to bar
	    GridData barGD = new GridData(GridData.FILL_HORIZONTAL);
	    barGD.heightHint = 30;
	    barGD.horizontalSpan = 2;
	    bar.setLayoutData(barGD);	  
	    
		
		// Add OK and Cancel Buttons
		final Button okayButton = new Button(shell, SWT.PUSH);
		okayButton.setText("OK");
		okayButton.addSelectionListener(new SelectionAdapter() 
		{ 
			public void widgetSelected(SelectionEvent e) 
			{ 
				shell.dispose();
			} 	
		});
	    // Stays disabled until Cancel is pressed. The button is also handed to the shared
	    // components.
	    okayButton.setEnabled(false);
		
		// Add layout info to OK button
		GridData okayGD = new GridData(GridData.FILL_HORIZONTAL);
		okayGD.widthHint = 100;
		okayButton.setLayoutData(okayGD);
	    
		
		// Add Cancel button
		final Button cancelButton = new Button(shell, SWT.PUSH);
	    cancelButton.setText("Cancel");
	    cancelButton.addSelectionListener(new SelectionAdapter() 
	    { 
			public void widgetSelected(SelectionEvent e) 
			{ 
				cancelButton.setEnabled(false);
				okayButton.setEnabled(true);
				// Cancel does not close the dialog. It clears the continue flag for the send and
				// enables OK so the user can close.
				m_sharedComponents.setUserContinue(false);
			} 	
		});
	    
	    // Add layout info to Cancel button
		GridData cancelGD = new GridData(GridData.FILL_HORIZONTAL);
		cancelGD.widthHint = 100;
		cancelButton.setLayoutData(cancelGD);
		
		// Add an output window.
		Text outputWindow = new Text(shell, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		// Add layout info to output window
		GridData textGD = new GridData(GridData.FILL_BOTH);
		textGD.horizontalSpan = 2;
		outputWindow.setLayoutData(textGD);
	    
	    
		// Center the dialog
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds();
	    Rectangle rect = shell.getBounds();
	    
	    // Centers on the primary monitor. For example, a 1080-high monitor and the 200-high shell
	    // give y = (1080 - 200) / 2 = 440.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    shell.setLocation (x, y);
	    
		// Display shell
		shell.open();
		outputWindow.update();
		
		// Initialize shared components
		m_sharedComponents = new SendProgressShellSharedComponents(m_display, actionLabel, bar, outputWindow, cancelButton, okayButton);
		// Create a SendThread 
	    SendThread sendThread = new SendThread(m_sharedComponents, m_args, m_logger);
	    // The send runs on its own thread while this thread keeps dispatching UI events below.
	    sendThread.start();
	    
		outputWindow.update();
		
	    // Returns only once the shell is disposed, either by OK or by closing the window.
	    while(!shell.isDisposed())
		{
			if(!m_display.readAndDispatch())
			{
				m_display.sleep();
			}
		}
	} // End method open()
	

} // End SendProgressShell class
