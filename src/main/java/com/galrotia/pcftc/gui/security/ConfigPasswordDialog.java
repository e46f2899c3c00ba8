/*
 * Prompts for one masked password and hands it back through getPassword after open returns. Before
 * open, a caller may preload the field with setPassword and change the prompt with setMessage,
 * because createContents reads both when it builds the widgets. OK stores the field's text and
 * Cancel stores null.
 */
package com.galrotia.pcftc.gui.security;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfigPasswordDialog extends Dialog {
	
	protected String		m_message = null;
	/**
	 * Holds the preset text before open and the result after it. Closing the window from its frame
	 * fires neither button, so in that case the preset value is kept.
	 */
	protected String 		m_password = null;

	public ConfigPasswordDialog (Shell parent) {
	    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public ConfigPasswordDialog (Shell parent, int style) {
	    super (parent, style);
	    setText("Config Encryption Password");
	    setMessage("Enter password for config decryption");
	}
	
	/**
	 * Has effect only before open, because the label copies the text once in createContents.
	 */
	public void setMessage (String message) {
	    m_message = message;
	}
	
	public void setPassword (String password) {
		m_password = password;
	}
	
	public String getPassword () {
		return m_password;
	}

	/**
	 * Blocks in a nested event loop until a button or the window frame disposes the shell.
	 */
	public void open () {
	    final Shell shell = new Shell(getParent(), getStyle());
	    shell.setText(getText());
	    createContents(shell);
	    shell.pack();
	    shell.open();
	    
	    Display display = getParent().getDisplay();
	    
	    while (!shell.isDisposed()) {
	      if (!display.readAndDispatch()) display.sleep();
	    }
	    return;
	}
	
	protected void createContents (final Shell shell) {
	    shell.setLayout(new GridLayout(2, true));
	    GridData data = null;
	    
	    Label label = new Label(shell, SWT.NONE);
	    label.setText(m_message);
	    data = new GridData();
	    data.horizontalSpan = 2;
	    label.setLayoutData(data);

	    final Text passwordText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
	    // With nothing preset, the field starts empty.
	    if (m_password != null)
	    	passwordText.setText(m_password);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    data.horizontalSpan = 2;
	    passwordText.setLayoutData(data);
	    
	    final Button ok = new Button(shell, SWT.PUSH);
	    ok.setText("OK");
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    ok.setLayoutData(data);
	    ok.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected (SelectionEvent event) {
	    		m_password = passwordText.getText();
	    		shell.close();
	    	}
	    });
	    
	    Button cancel = new Button(shell, SWT.PUSH);
	    cancel.setText("Cancel");
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    cancel.setLayoutData(data);
	    cancel.addSelectionListener(new SelectionAdapter() {
	    	public void widgetSelected (SelectionEvent event) {
	    		// Null rather than an empty string marks a cancel, so callers can tell it apart
	    		// from an empty entry confirmed with OK.
	    		m_password = null;
	    		shell.close();
	    	}
	    });

	    
	    
	    shell.setDefaultButton(ok);
	    
	    // center dialog in primary monitor
	    Point	point = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    Monitor monitor = shell.getDisplay().getPrimaryMonitor();
	    Rectangle rect = monitor.getBounds();
	    // Same primary-monitor centering as the other dialogs: half of the spare width and height,
	    // added to the monitor's origin.
	    int x = rect.x + (rect.width - point.x) / 2;
	    int y = rect.y + (rect.height - point.y) / 2;
	    shell.setLocation(x, y);
	    
	}

}
