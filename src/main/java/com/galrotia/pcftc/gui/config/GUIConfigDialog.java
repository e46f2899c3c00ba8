/*
 * Shows a modal options window over a Config with three checkboxes: encryption, tray icon and
 * minimize to tray. setConfig must be called before open, because createContents reads the
 * config's security flag and two gui keys to set the boxes. open builds the widgets and then runs
 * its own event loop, returning only after OK or Cancel disposes the shell. OK stores both tray
 * flags as "true" or "false" and switches encryption on or off only if that box changed. It then
 * persists the config.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.gui.security.SetPasswordDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class GUIConfigDialog {
	protected String m_password = null;
	protected boolean m_secureConfig = false;

	protected Config m_config = null;

	protected Shell m_shell = null;

	public GUIConfigDialog(Shell parent) {
		this(parent, SWT.SYSTEM_MODAL | SWT.TOOL);
	}

	public GUIConfigDialog(Shell parent, int style) {
		// The shell gets a fixed style set and is created on the parent's display, not as a child
		// of the parent shell.
		m_shell = new Shell(parent.getDisplay(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.TOOL);
	}

	/**
	 * Returns the dialog's own shell, not the shell passed to the constructor.
	 */
	protected Shell getParent() {
		return m_shell;
	}

	public void setConfig(Config config) {
		m_config = config;
		// The starting security state is cached so OK can tell whether the encryption box was
		// changed.
		m_secureConfig = m_config.isSecure();
	}

	public Config getConfig() {
		return m_config;
	}

	public String getPassword() {
		return m_password;
	}

	public void open() {
		Shell shell = getParent();
		shell.setText("GUI Options");

		createContents(shell);
		shell.pack();
		shell.open();

		while (!shell.isDisposed()) {
			// Sleeps when no events are pending; the loop ends once OK or Cancel disposes the
			// shell.
			if (!getParent().getDisplay().readAndDispatch())
				getParent().getDisplay().sleep();
		}
	}

	protected void createContents(final Shell shell) {
		shell.setSize(200, 200);

		shell.setLayout(new FormLayout());

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setSize(200, 200);
		composite.setLayout(new GridLayout(2, true));

		final Button encryptConfigButton = new Button(composite, SWT.CHECK);
		encryptConfigButton.setText("Encrypt configuration file");
		encryptConfigButton.setSelection(m_secureConfig);
		GridData encryptConfigGD = new GridData();
		encryptConfigGD.horizontalSpan = 2;
		encryptConfigButton.setLayoutData(encryptConfigGD);

		// Boolean.valueOf gives false for null or any text other than "true" (ignoring case), so a
		// missing key leaves the box unchecked.
		final boolean showTaskbarIcon = Boolean.valueOf(m_config.getValue("gui.tray_icon"));
		final Button showTaskbarButton = new Button(composite, SWT.CHECK);
		showTaskbarButton.setText("Show Tray Icon");
		showTaskbarButton.setSelection(showTaskbarIcon);
		GridData showTaskbarGD = new GridData();
		showTaskbarGD.horizontalSpan = 2;
		showTaskbarButton.setLayoutData(showTaskbarGD);

		final boolean minimizeToTray = Boolean.valueOf(m_config.getValue("gui.minimize_to_tray"));
		final Button minimizeToTrayButton = new Button(composite, SWT.CHECK);
		minimizeToTrayButton.setText("Minimize to Tray");
		minimizeToTrayButton.setSelection(minimizeToTray);
		GridData minimizeToTrayGD = new GridData();
		minimizeToTrayGD.horizontalSpan = 2;
		minimizeToTrayButton.setLayoutData(minimizeToTrayGD);
		// Minimize to Tray is enabled only while the tray icon box is checked; the listener below
		// keeps that in step. Its value is still saved when it is disabled.
		minimizeToTrayButton.setEnabled(showTaskbarIcon);

		showTaskbarButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				minimizeToTrayButton.setEnabled(showTaskbarButton.getSelection());
			}
		});

		Button buttonOK = new Button(composite, SWT.PUSH);
		buttonOK.setText("OK");
		GridData buttonOKGD = new GridData(GridData.FILL_HORIZONTAL);
		buttonOK.setLayoutData(buttonOKGD);
		buttonOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_config.setValue("gui.tray_icon", String.valueOf(showTaskbarButton.getSelection()));
				m_config.setValue("gui.minimize_to_tray", String.valueOf(minimizeToTrayButton.getSelection()));

				// Make sure the root config is encrypted
				if (!m_secureConfig && encryptConfigButton.getSelection()) {
					// Reached only when encryption goes from off to on; the password dialog gets
					// this same config before it is persisted.
					SetPasswordDialog dialog = new SetPasswordDialog(getParent());
					dialog.setConfig(m_config);
					dialog.open();
				}
				else
					if (m_secureConfig && !encryptConfigButton.getSelection()) {
					// Reached only when the box was cleared on a config that started secure.
					m_config.secure(false);
				}

				// Runs on every OK, even when nothing changed.
				m_config.persist();

				shell.dispose();
			}
		});

		Button buttonCancel = new Button(composite, SWT.PUSH);
		buttonCancel.setText("Cancel");
		GridData buttonCancelGD = new GridData(GridData.FILL_HORIZONTAL);
		buttonCancel.setLayoutData(buttonCancelGD);
		buttonCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancel writes nothing to the config; the tray values are set only in the OK
				// handler.
				m_password = null;
				shell.dispose();
			}
		});

		FormData formData = new FormData();
		// Attaching all four edges makes the composite fill the shell.
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		composite.setLayoutData(formData);

		// Pressing Enter triggers OK.
		shell.setDefaultButton(buttonOK);

		// Center the SWT shell
		Point point = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);

		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		// Example: a monitor at x 0 and 1920 wide with a 300-wide shell gives x = 0 + (1920 - 300)
		// / 2 = 810.
		int x = bounds.x + (bounds.width - point.x) / 2;
		int y = bounds.y + (bounds.height - point.y) / 2;

		shell.setLocation(x, y);
	}
}
