/*
 * Shows a modal form for choosing a configuration password with no current password to check. The
 * new password is typed twice and validated, then stored in the attached Config, which is marked
 * secure and saved. setConfig must come before any press of OK. open builds the widgets through
 * createContents and blocks until a successful OK or Cancel closes the window. Rejections appear
 * in an error box and keep the form open.
 */
package com.galrotia.pcftc.gui.security;

import com.galrotia.pcftc.L7dLogger;
import com.galrotia.pcftc.PasswordUtil;
import com.galrotia.pcftc.gui.config.Config;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetPasswordDialog extends Dialog 
{
	protected String		m_message = null;

	protected String		m_newPassword = null;
	protected String 		m_newPasswordConfirm = null;
	
	/**
	 * Dereferenced on OK once the presence and match checks pass, so it must be set before the
	 * dialog is used.
	 */
	protected Config		m_config = null;
	
	public SetPasswordDialog (Shell parent) 
	{
	    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);	    
	}

	public SetPasswordDialog (Shell parent, int style) 
	{
	    super (parent, style);
	    setText("Set Password");
	    setMessage("Set Configuration Password");
	}
	
	public void setMessage (String message) 
	{
	    m_message = message;
	}
	
	public void setConfig (Config config)
	{
		m_config = config;
	}
	
	/**
	 * Returns only after the shell is disposed, and the result is visible only through the Config.
	 */
	public void open () 
	{
	    final Shell shell = new Shell(getParent(), getStyle());
	    shell.setText(getText());
	    createContents(shell);
	    shell.pack();
	    shell.open();
	    
	    Display display = getParent().getDisplay();
	    
	    while (!shell.isDisposed()) 
	    {
	    	if (!display.readAndDispatch()) 
	    		display.sleep();
	    }
	    
	    return;   
	}	
	
	protected void createContents (final Shell shell) 
	{
	    // Two equal columns pair each right-aligned label with a field that fills its cell, and OK
	    // and Cancel share the last row.
	    shell.setLayout(new GridLayout(2, true));
	    GridData data = null;
	    
	    data = new GridData();
	    data.horizontalSpan = 2;
	    
	    Label newPasswordLabel = new Label(shell, SWT.NONE);
	    newPasswordLabel.setText("New Password:");
	    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    newPasswordLabel.setLayoutData(data);

	    final Text newPasswordText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    newPasswordText.setLayoutData(data);
	    
	    Label newPasswordConfirmLabel = new Label(shell, SWT.NONE);
	    newPasswordConfirmLabel.setText("Confirm Password:");
	    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    newPasswordConfirmLabel.setLayoutData(data);

	    final Text newPasswordConfirmText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    newPasswordConfirmText.setLayoutData(data);
	    
	    final Button ok = new Button(shell, SWT.PUSH);
	    ok.setText("OK");
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    ok.setLayoutData(data);
	    ok.addSelectionListener(new SelectionAdapter() 
	    {
	    	public void widgetSelected (SelectionEvent event) 
	    	{
	    		String strNewPassword = newPasswordText.getText();
	    		String strNewPasswordConfirm = newPasswordConfirmText.getText();
	    		
	    		// On failure the message has already been shown, and the typed text stays for
	    		// correction.
	    		if (validatePasswords(strNewPassword, strNewPasswordConfirm) == true)
	    		{
	    			// Stores through setPassword with no check of any earlier password.
	    			m_config.setPassword(strNewPassword);
	    			
	    			// set secure flag and persist.
	    			m_config.secure(true);
	    			m_config.persist();
	    			
	    			// Disposing the shell ends the loop in open.
	    			shell.close();
	    		}
	    	}
	    });
	    
	    Button cancel = new Button(shell, SWT.PUSH);
	    cancel.setText("Cancel");
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    cancel.setLayoutData(data);
	    cancel.addSelectionListener(new SelectionAdapter() 
	    {
	    	public void widgetSelected (SelectionEvent event) 
		    { shell.close(); }
	    });

	    
	    
	    // Enter in either field submits through the same validation as OK.
	    shell.setDefaultButton(ok);
	    
	    // center dialog in primary monitor
	    Point	point = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    Monitor monitor = shell.getDisplay().getPrimaryMonitor();
	    Rectangle rect = monitor.getBounds();
	    // For example, a 280x120 dialog on a primary monitor at x 1920 with size 1280x1024 gets x
	    // = 1920 + (1280 - 280) / 2 = 2420 and y = (1024 - 120) / 2 = 452.
	    int x = rect.x + (rect.width - point.x) / 2;
	    int y = rect.y + (rect.height - point.y) / 2;
	    shell.setLocation(x, y);
	    
	}
	
	/**
	 * Stops at the first failing rule: password present, confirmation present, both equal, then
	 * the PasswordUtil policy check against the Config's client_login and client_password values,
	 * where a null result counts as acceptance. Presence tests trim, so blank-only input fails
	 * them, while the equality test compares the untrimmed text.
	 */
	protected boolean validatePasswords(String newPassword, String newPasswordConfirm)
	{
		boolean 	valid = false;
		String 		strErrorMessage = null;
		
		if (newPassword == null || newPassword.trim().length() == 0)
    		strErrorMessage = new String("You must specify a password");
    	else if (newPasswordConfirm == null || newPasswordConfirm.trim().length() == 0)
    		strErrorMessage = new String("You must confirm the new password");
    	else if (newPassword.equals(newPasswordConfirm) == false)
    		strErrorMessage = new String("New password does not match confirmation password");
    	else
    		strErrorMessage = PasswordUtil.validatePassword(
    				getLogger(), newPassword, m_config.getValue("client_login"), m_config.getValue("client_password"));
    	
    	if (strErrorMessage != null)
    	{
    		MessageBox messageBox = new MessageBox(getParent(), SWT.ICON_ERROR);
        	messageBox.setText("Error Setting Password");
        	messageBox.setMessage(strErrorMessage);
        	messageBox.open();
    	}
    	else
    		valid = true;
		
		return valid;
	}
	
	/**
	 * Creates a fresh logger on each call, wrapping the root log4j logger with the PCFTC bundle
	 * for the default locale. ResourceBundle.getBundle throws MissingResourceException if no such
	 * bundle is found.
	 */
	protected L7dLogger getLogger()
	{
		Locale l ;
		l = Locale.getDefault();
		ResourceBundle rb;
		rb = ResourceBundle.getBundle("PCFTC", l);
		L7dLogger logger;
		logger = new L7dLogger(LogManager.getRootLogger());
		logger.setResourceBundle(rb);
		
		return logger;
	}

}
