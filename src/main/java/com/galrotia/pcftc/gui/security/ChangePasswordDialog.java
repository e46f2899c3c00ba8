/*
 * Shows a modal form that takes the current password and a new one typed twice, checks them
 * against the attached Config, and on success stores the new password, marks the configuration
 * secure and saves it. The caller calls setConfig, then open, which blocks in its own event loop
 * until the window is disposed. createContents builds the widgets and wires OK to
 * validatePasswords. A rejection shows the first failing rule in an error box and leaves the form
 * open for another try.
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

public class ChangePasswordDialog extends Dialog 
{
	protected String		m_message = null;

	protected String		m_oldPassword = null;
	protected String		m_newPassword = null;
	protected String 		m_newPasswordConfirm = null;
	
	/**
	 * Must be set through setConfig before OK is pressed, because both validation and saving
	 * dereference it.
	 */
	protected Config		m_config = null;
	
	public ChangePasswordDialog (Shell parent) 
	{
	    this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);	    
	}

	public ChangePasswordDialog (Shell parent, int style) 
	{
	    super (parent, style);
	    setText("Change Password");
	    setMessage("Change Configuration Password");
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
	 * Returns only after OK (following a successful save) or Cancel has disposed the shell, so the
	 * caller can see the outcome only through the Config.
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
	    	// readAndDispatch returns false when no event is pending, so sleep idles the thread
	    	// rather than spinning.
	    	if (!display.readAndDispatch()) 
	    		display.sleep();
	    }
	    
	    return;   
	}	
	
	protected void createContents (final Shell shell) 
	{
	    // Two equal-width columns pair each right-aligned label with a field that fills its cell,
	    // and OK and Cancel share the last row.
	    shell.setLayout(new GridLayout(2, true));
	    GridData data = null;
	    
	    data = new GridData();
	    data.horizontalSpan = 2;
	    
	    Label oldPasswordLabel = new Label(shell, SWT.NONE);
	    oldPasswordLabel.setText("Old Password:");
	    data = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    oldPasswordLabel.setLayoutData(data);

	    final Text oldPasswordText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    oldPasswordText.setLayoutData(data);
	    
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
	    		String strOldPassword = oldPasswordText.getText();
	    		String strNewPassword = newPasswordText.getText();
	    		String strNewPasswordConfirm = newPasswordConfirmText.getText();
	    		
	    		// On failure validatePasswords has already shown the message, and the typed text
	    		// stays in place for correction.
	    		if (validatePasswords(strOldPassword, strNewPassword, strNewPasswordConfirm) == true)
	    		{
	    			// encrypt password.
	    			m_config.changePassword(strNewPassword);
	    			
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

	    
	    
	    // Enter in any field submits through the same validation as OK.
	    shell.setDefaultButton(ok);
	    
	    // center dialog in primary monitor
	    Point	point = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	    Monitor monitor = shell.getDisplay().getPrimaryMonitor();
	    Rectangle rect = monitor.getBounds();
	    // Centers on the primary monitor's bounds, which may be offset from 0,0: a 300x150 dialog
	    // on a 1920x1080 monitor at the origin gets x = (1920 - 300) / 2 = 810 and y = (1080 -
	    // 150) / 2 = 465.
	    int x = rect.x + (rect.width - point.x) / 2;
	    int y = rect.y + (rect.height - point.y) / 2;
	    shell.setLocation(x, y);
	    
	}
	
	/**
	 * Stops at the first failing rule, in this order: old password present and equal to the stored
	 * one, new password present, confirmation present, the two equal, new differs from old, then
	 * the PasswordUtil policy check. Presence tests trim, so blank-only input fails them, but
	 * every comparison uses the untrimmed text, so "abc " and "abc" count as different.
	 */
	protected boolean validatePasswords(String oldPassword, String newPassword, String newPasswordConfirm)
	{
		boolean 	valid = false;
		String 		strErrorMessage = null;
		
		if (oldPassword == null || oldPassword.trim().length() == 0)
    		strErrorMessage = new String("You must specify the current password");
    	else if (oldPassword.equals(m_config.getPassword()) == false)
    		strErrorMessage = new String("The current password is not correct");
		else if (newPassword == null || newPassword.trim().length() == 0)
    		strErrorMessage = new String("You must specify a new password");
    	else if (newPasswordConfirm == null || newPasswordConfirm.trim().length() == 0)
    		strErrorMessage = new String("You must confirm the new password");
    	else if (newPassword.equals(newPasswordConfirm) == false)
    		strErrorMessage = new String("New password does not match confirmation password");
    	else if (newPassword.equals(oldPassword) == true)
    		strErrorMessage = new String("Old and New passwords are the same.");
    	else
    		strErrorMessage = PasswordUtil.validatePassword(
    				getLogger(), newPassword, m_config.getValue("client_login"), m_config.getValue("client_password"));
    	
    	// A null result from PasswordUtil counts as acceptance, and any other string is shown as
    	// the error.
    	if (strErrorMessage != null)
    	{
    		MessageBox messageBox = new MessageBox(getParent(), SWT.ICON_ERROR);
        	messageBox.setText("Error Changing Password");
        	messageBox.setMessage(strErrorMessage);
        	messageBox.open();
    	}
    	else
    		valid = true;
		
		return valid;
	}
	
	/**
	 * Builds a fresh logger on each call, wrapping the root log4j logger with the PCFTC bundle for
	 * the default locale; it is reached only once the policy check runs.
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
