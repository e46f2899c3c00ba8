/*
 * Builds and runs the main SWT window of a file transfer client. A Display is created by main or
 * handed in by an outside caller, and the flow runs: splash, config load (which creates the data
 * and broadcast directories, finishes setup or checks credentials, and fills the business and
 * distribution-list names), then the window with its Send, Receive, Archive and History tabs, run
 * until the shell is disposed. Directory locations, the Display and the initialized flag are
 * static fields shared with the tabs and dialogs. Menu actions reopen configuration dialogs and
 * then refresh directories, lists, tabs and the tray icon from the updated config. A recursive
 * copy moves broadcast folders when the data directory changes.
 */
package com.galrotia.pcftc.gui;

import com.galrotia.pcftc.gui.archive.ArchiveTab;
import com.galrotia.pcftc.gui.config.Config;
import com.galrotia.pcftc.gui.config.ConfigureProgressShell;
import com.galrotia.pcftc.gui.config.ConfigureShell;
import com.galrotia.pcftc.gui.config.CryptoConfigDialog;
import com.galrotia.pcftc.gui.config.GUIConfigDialog;
import com.galrotia.pcftc.gui.history.HistoryTab;
import com.galrotia.pcftc.gui.receive.ReceiveTab;
import com.galrotia.pcftc.gui.security.ChangePasswordDialog;
import com.galrotia.pcftc.gui.send.ManageDistListShell;
import com.galrotia.pcftc.gui.send.SendTab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main GUI class for the file transfer client.
 */
public class FileTransferGUI {
	
	/**
	 * Shared by every listener and dialog in this class; set by main or doGUI before any window is
	 * built.
	 */
	public static Display m_display = null;
	public static boolean m_internal = false; // set to true if run from
	// 'main', or false if called from external jar
	protected static String m_username = null;
	protected static String m_password = null;
	
	// config vars
	protected Config m_config = null;
	/**
	 * Relative to the working directory; parseArguments replaces it when "-config <path>" is
	 * passed, and it must be set before loadConfig reads it.
	 */
	protected String m_configFilePath = "../config/PCFTC.ini";
	protected static final String m_pwdFilePath = ".pwd";
	
	// internal vars
	protected ArrayList<String> m_businesses = new ArrayList<String>();
	/**
	 * Holds the names of the subdirectories of dlToHub. loadDistributionLists refills it in place
	 * with clear() rather than assigning a new list, so this field keeps the same object it passed
	 * to the tabs and config.
	 */
	protected ArrayList<String> m_distributionLists = new ArrayList<String>();
	/**
	 * Static, so setInitialized on any instance or a gui.initialized value from the config changes
	 * what doGUI does next.
	 */
	protected static boolean m_initialized = false;
	
	// gui vars
	protected SendTab m_sendTab = null;
	protected ReceiveTab m_receiveTab = null;
	protected ArchiveTab m_archiveTab = null;
	protected HistoryTab m_historyTab = null;
	/**
	 * Only one tray icon is kept; it is disposed before a new main window builds its tray.
	 */
	protected TrayItem m_trayItem = null;
	
	/**
	 * setPassword rebuilds this array, so callers that read getArgs after a password change see
	 * the new "-password" pair.
	 */
	protected String[] m_args = null;
	protected Shell m_mainWindowShell = null;
	/**
	 * These directory fields stay null until setDataDirs or setBroadcastDirs finds a non-empty
	 * data_directory in the config.
	 */
	public static File data = null;
	public static File fromHub = null;
	public static File toHub = null;
	public static File archive = null;
	public static File dlToHub = null;
    public static File dlArchive = null;
    public static File dlManifests = null;
    public static final String MANIFEST_FILE_EXTENSION = ".mfs"; //Manifest File Suffix
    
	/**
	 * Test/main function
	 */
	public static void main(String[] args) {
		// Marks that this class owns the Display, so doGUI disposes it when the GUI ends.
		m_internal = true;
		m_display = new Display();
		FileTransferGUI window = new FileTransferGUI();
		// Must run before doGUI, because loadConfig reads m_configFilePath, which a "-config"
		// argument can replace.
		window.parseArguments(args);
		window.doGUI(m_display);
	}

	/**
	 * Entry point for gui.
	 *
	 */
	public void doGUI(Display display) {
		m_display = display;
		createSplash();
		loadConfig();
		// m_initialized is static. It comes from gui.initialized, or from setInitialized during
		// configuration. When it is still false, the GUI ends without a main window.
		// The display is disposed only when this class created it in main. An external caller
		// keeps ownership of its own Display.
		if (!m_initialized) {
			if (m_internal) {
				display.dispose();
			}
		} else {
			createMainWindow(); // will block
			if (m_internal) {
				display.dispose();
			}
		}
	}
	
	/**
	 * Only the first "-config" is used: the loop stops at the argument after it. For {"-v",
	 * "-config", "c.ini"}, m_configFilePath becomes "c.ini". When "-config" is the last argument,
	 * the default path stays. The match is case-sensitive.
	 */
	protected void parseArguments(String[] args) {
		// all args must be String objects
		boolean getFilePath = false;
		m_args = args;

		// walk arg array and search for specific args
		for (int i = 0; i < args.length; i++) {
			// if we're supposed to use the next arg to get our file path ...
			if (getFilePath) {
				m_configFilePath = args[i];
				
				// since we are guaranteed to have already handled the
				// 'else' clause below, we should be done
				break;
			} else { 
				// if it's a file path, set flag so we get next arg
				if (args[i].equals("-config")) {
					getFilePath = true;
				}
			}
		}
	}
	
	/**
	 * Loads the config file into m_config
	 */
	protected boolean loadConfig() {
		boolean success = false;
		try {
			m_config = new Config(m_display, m_configFilePath);
			m_config.load();
			// Directories are set up first because loadBusinesses and loadDistributionLists read
			// toHub and dlToHub. If this step fails, or data_directory is empty, those fields can
			// stay null; the later load then throws, and the outer catch prints the error.
			try {
				setDataDirs();
				setBroadcastDirs();
			}
			catch(Exception e) {
				
			}
			String strInitialized = m_config.getValue("gui.initialized");
			if (strInitialized != null) {
				// Only a present key changes the flag. Boolean.valueOf returns true only for
				// "true" in any letter case; other text gives false.
				m_initialized = Boolean.valueOf(strInitialized);
			}
			// Runs before either configuration shell so that m_args already carries the current
			// password when it is passed to them.
			setPassword();
			boolean bConfigureSuccess = false;
			boolean bPasswordExpired= false;
			
			// On a first run, the full configuration shell runs. Otherwise a progress shell
			// reports success and can report that the password has expired.
			if (!m_initialized) {
				ConfigureShell configShell = new ConfigureShell(m_display, this, m_config, m_args);
				configShell.doConfigShell();
				bConfigureSuccess = configShell.getSuccess();
			} else {
				ConfigureProgressShell configProgressShell = new ConfigureProgressShell(m_display, m_args, null);
				configProgressShell.open();
				bConfigureSuccess = configProgressShell.getSuccess();
				bPasswordExpired = configProgressShell.isPasswordExpired();
			}
			
			if(bPasswordExpired) {
				
				String oldPassword = m_config.getPasswordValue();
				// Shows the change-password dialog again and again until the stored password
				// differs from the one captured above, so an expired password cannot be kept. The
				// loop then counts configuration as successful.
				do {
				ChangePasswordDialog cpDialog = new ChangePasswordDialog(new Shell(m_display));
				cpDialog.setConfig(m_config);
				cpDialog.open();
				
				setPassword();
				
				} while(m_config.getPasswordValue().equals(oldPassword));
				bConfigureSuccess = true;
			}
			
			// Businesses and distribution lists are loaded and handed to the config only after a
			// successful configuration; otherwise both lists stay empty.
			if(bConfigureSuccess) { // if configure shell was successful..
				loadBusinesses();
				m_config.setBusinesses(m_businesses);		
				loadDistributionLists();	
				m_config.setDistributionLists(m_distributionLists);
				
				m_config.loadCryptoFields();
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		return success;
	}
		
	public String[] getArgs() {
		return m_args;
	}
	
	/**
	 * Removes each "-password" flag, matched after trimming and ignoring case, along with the
	 * argument after it. In secure mode it then appends "-password" and the current config
	 * password. For {"-config", "a.ini", "-password", "old"}, secure mode gives {"-config",
	 * "a.ini", "-password", <current>}. Non-secure mode gives {"-config", "a.ini"}. Each kept
	 * argument is printed to standard output.
	 */
	protected void setPassword() {
		if(m_config.isSecure()) {
			String strPassword = m_config.getPasswordValue();
			ArrayList<String>newArgList = new ArrayList<String>();
			for (int i = 0; i < m_args.length; i++) {
				if (m_args[i].trim().equalsIgnoreCase("-password")) {
					i++;
				} else {
					newArgList.add(m_args[i]);
					System.out.println("Param[" + m_args[i] + "]");
				}
			}
			newArgList.add("-password");
			newArgList.add(strPassword);
			String[] newArgs = new String[newArgList.size()];
			m_args = newArgList.toArray(newArgs);
		} else {
			ArrayList<String> newArgList = new ArrayList<String>();
			for (int i = 0; i < m_args.length; i++) {
				if (m_args[i].trim().equalsIgnoreCase("-password")) {
					i++;
				} else {
					newArgList.add(m_args[i]);
					System.out.println("Param[" + m_args[i] + "]");
				}
			}
			String[] newArgs = new String[newArgList.size()];
			m_args = newArgList.toArray(newArgs);
		}
	}

	/**
	 * Sets up the data directory designated with the config
	 * @throws IOException
	 */
	public void setDataDirs() throws IOException  {
		if (m_config == null) {
			return;
		}
		
		String strDataDir = m_config.getValue("data_directory");
		// An empty or missing data_directory leaves every directory field unchanged.
		if (strDataDir == null || strDataDir.equalsIgnoreCase("")) {
			return;
		}
		data = new File(strDataDir);
		toHub = new File(data, "tohub");
		archive = new File(data,"tohubarchive");
		fromHub = new File(data,"fromhub");
		
		// if the data dirs don't exist, create them
		if (!data.exists() || !data.isDirectory()) {
			// mkdir creates only the last path level, so the parent of data_directory must already
			// exist. Its boolean result is not checked.
			data.mkdir();
		}
		if (!fromHub.exists() || !fromHub.isDirectory()) {
			fromHub.mkdir();
		}
		
		if (!toHub.exists() || !toHub.isDirectory()) {
			toHub.mkdir();
		}
		
		if (!archive.exists() || !archive.isDirectory()) {
			archive.mkdir();
		}
	}
	
	/**
	 * Clears and refills m_businesses with the names of the directories under toHub; plain files
	 * are skipped. A missing toHub throws, and the list is left untouched.
	 */
	protected void loadBusinesses() throws IOException {
		if (toHub.exists() && toHub.isDirectory()) {
			m_businesses.clear();
			File[] businesses = toHub.listFiles();
			for (int i = 0; i < businesses.length; i++) {
				File temp = businesses[i];
				if(temp.isDirectory()){
					m_businesses.add(businesses[i].getName());
				}
			}
		} else {
			throw new FileNotFoundException("ToHub directory not found.");
		}
	}
	
	/**
	 * Sets up the broadcast directories - dltohub, dltohubarchive, dlmanifests
	 * @throws IOException
	 */
	public void setBroadcastDirs() throws IOException  {
		if (m_config == null) {
			return;
		}
		
		String strDataDir = m_config.getValue("data_directory");
		if (strDataDir == null || strDataDir.equalsIgnoreCase("")) {
			return;
		}
		// Sets data to the same value setDataDirs does, so either method can run alone.
		data = new File(strDataDir);
		dlToHub = new File(data, "dltohub");
        dlArchive = new File(data,"dltohubarchive");
        dlManifests = new File (data,"dlmanifests");
		
		// if the data dirs don't exist, create them
		if (!data.exists() || !data.isDirectory()) {
			data.mkdir();
		}
		if (!dlToHub.exists() || !dlToHub.isDirectory()) {
			dlToHub.mkdir();
		}
		
		if (!dlArchive.exists() || !dlArchive.isDirectory()) {
			dlArchive.mkdir();
		}
		
		if (!dlManifests.exists() || !dlManifests.isDirectory()) {
			dlManifests.mkdir();
		}
	}

    protected void loadDistributionLists() throws IOException {
	    // Clears first, so a missing dlToHub gives an empty list rather than an exception, unlike
	    // loadBusinesses.
	    m_distributionLists.clear();
        if (dlToHub.exists() && dlToHub.isDirectory()) {
            
            String[] distributionLists = dlToHub.list();
            for (int i = 0; i < distributionLists.length; i++) {
                File temp = new File(dlToHub,distributionLists[i]);
                if(temp.isDirectory()){
                    m_distributionLists.add(distributionLists[i]);
                }
            }
        }
    }
	
	protected void createSplash() {
		Splash splash = new Splash(m_display);
		splash.draw();
	}
	
	protected void createMainWindow() {
		final Shell shell = new Shell(m_display, SWT.CLOSE|SWT.TITLE|SWT.RESIZE|SWT.MAX|SWT.MIN);
		loadShellText(shell);
		
		// Replaces a main window created by an earlier call, so only one main shell is tracked.
		if(m_mainWindowShell != null) m_mainWindowShell.dispose();
		m_mainWindowShell = shell;
		
		Image image = new Image(m_display, "../system/uiResources/partner_connect.ico");
		shell.setImage(image);
		
		// Minimizing the main shell hides every shell of the display except those titled
		// "Tooltip"; restoring it shows them again. The adapter is attached only when
		// minimize-to-tray is on.
		ShellAdapter shellAdapter = new ShellAdapter() {
			public void shellDeiconified(ShellEvent e) {
				Shell[] shells = m_display.getShells();
				for(int i = 0; i < shells.length; i++) {
					if(!shells[i].getText().equals("Tooltip")) {
						shells[i].setVisible(true);
					}
				}

			}

			public void shellIconified(ShellEvent e) {
				Shell[] shells = m_display.getShells();
				for(int i = 0; i < shells.length; i++) {
					if(!shells[i].getText().equals("Tooltip")) {
						shells[i].setVisible(false);
					}
				}
			}
		};
		
		// A missing key yields null, which Boolean.valueOf turns into false, so no tray icon is
		// created.
		boolean doTray = Boolean.valueOf(m_config.getValue("gui.tray_icon"));
		if(doTray) {
			if(m_trayItem != null && !m_trayItem.isDisposed())m_trayItem.dispose();
			createTray(shell, shellAdapter);
		}
		
		createMenuBar(shell, shellAdapter);
		
		// The size is set before the bounds are read below, so centering uses 600x400 rather than
		// the default size.
		shell.setSize(600, 400);
		shell.setLayout(new FillLayout(SWT.VERTICAL));
		
		// main composite contains the tab composite
		final Composite mainComposite = new Composite(shell, SWT.BORDER);
		mainComposite.setLayout(new FormLayout());
		
		
		// working composite contains tabs
		Composite tabComposite = new Composite(mainComposite, SWT.BORDER);
		FillLayout tabLayout = new FillLayout(SWT.VERTICAL);
		tabComposite.setLayout(tabLayout);
		createTabs(tabComposite);
		
		// set form layout of work composite
		FormData workFormData = new FormData();
		// Keeps a 10-pixel margin on every side between the tab area and the border of the main
		// composite.
		workFormData.top = new FormAttachment( 0, 10);
		workFormData.left = new FormAttachment( 0, 10);
		workFormData.right = new FormAttachment( 100, -10);
		workFormData.bottom = new FormAttachment( 100, -10);
		tabComposite.setLayoutData(workFormData);		
		
		// Place our card in the center of the primary monitor
		Monitor primary = shell.getDisplay().getPrimaryMonitor();
		
		Rectangle bounds = primary.getBounds(); // used only for screen
		
		Rectangle rect   = shell.getBounds(); // our card size

		// Centers the shell on the primary monitor. For a monitor at (0,0), 1920x1080, and a
		// 600x400 shell: x = (1920-600)/2 = 660 and y = (1080-400)/2 = 340.
		int x = bounds.x + (bounds.width - rect.width)/2;
		int y = bounds.y + (bounds.height- rect.height)/2;
		
		shell.setLocation(x,y);
		
	
		shell.open();
		// Standard SWT event loop. It blocks until the shell is disposed, for example when a Close
		// or Exit item disposes the Display.
		while( !shell.isDisposed() ) {
			if ( !m_display.readAndDispatch() ) m_display.sleep();
		}
	}
	
	protected void createTray(final Shell shell, ShellAdapter shellAdapter) {
		boolean minimizeToTray = Boolean.valueOf(m_config.getValue("gui.minimize_to_tray"));
		// With a live tray icon, only the minimize listener is rewired. Removing it first stops a
		// second copy from being added when minimize-to-tray stays on.
		if(m_trayItem != null && !m_trayItem.isDisposed()){
			shell.removeShellListener(shellAdapter);
			if(minimizeToTray) {
				shell.addShellListener(shellAdapter);
			}
		} else {
		
			final Tray tray = m_display.getSystemTray();
			m_trayItem = new TrayItem(tray, SWT.NONE);
			m_trayItem.setImage(new Image(m_display, "../system/uiResources/partner_connect.ico"));
			m_trayItem.setToolTipText("PartnerConnect");
			m_trayItem.addSelectionListener(new SelectionAdapter() {
				// A click on the tray icon restores the main window if it still exists and brings
				// it to the front.
				public void widgetSelected(SelectionEvent e) {
					if(!shell.isDisposed()) {
					     shell.setVisible (true);
					     shell.setActive ();
					     shell.setFocus ();
					     shell.setMinimized (false);
					}
				}
			});
			final Menu popup = new Menu (shell, SWT.POP_UP);
			MenuItem closeItem = new MenuItem(popup, SWT.PUSH);
			closeItem.setText("Exit");
			closeItem.setImage(new Image(m_display, "../system/uiResources/pc.exit.ico"));
			closeItem.addListener(SWT.Selection, new Listener(){
				public void handleEvent(Event e){
					// Disposing the whole Display also disposes the main shell, which ends the
					// event loop in createMainWindow.
					m_display.dispose();
				}
			}
			);
			
			
			// A right-click (menu detect) on the tray icon shows the Exit pop-up menu.
			m_trayItem.addListener(SWT.MenuDetect, new Listener () {
			        public void handleEvent (Event event) {
			                popup.setVisible (true);
			        }
			});
			if(minimizeToTray) {
				shell.addShellListener(shellAdapter);
			}
		} 	
	}
	
	protected void disposeTray(final Shell shell, ShellAdapter shellAdapter) {
		// Removes the minimize listener only when a live tray icon existed, so minimizing without
		// a tray no longer hides the windows.
		if(m_trayItem != null && !m_trayItem.isDisposed()) {
			m_trayItem.dispose();
			shell.removeShellListener(shellAdapter);
		}
	}
	
	protected void createMenuBar(final Shell shell, ShellAdapter shellAdapter) {
		// gui menu bar set up
		Menu menu = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menu);
		MenuItem file = new MenuItem(menu, SWT.CASCADE);
		file.setText("File");

		Menu filemenu = new Menu(shell, SWT.DROP_DOWN);
		file.setMenu(filemenu);
				
		// This item sits at index 0 and the separator below at index 1 of the File menu; the
		// tab-selection listener enables or disables exactly those two indices.
		MenuItem manageDLItem = new MenuItem(filemenu, SWT.PUSH);
		manageDLItem.setText("Manage Distribution Lists");
		manageDLItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// The main shell is disabled while the distribution-list shell is used, then
				// re-enabled and the send table redrawn.
				shell.setEnabled(false);
				ManageDistListShell mdlShell = new ManageDistListShell(FileTransferGUI.m_display, m_args, m_businesses, m_distributionLists, m_config);
				mdlShell.open();
				shell.setEnabled(true);
				shell.setFocus();
				m_sendTab.redrawSendPartnerTable();
				
				
				// Rebuilds the broadcast directories and reloads the list names, because the shell
				// may have added or removed distribution-list folders.
				try {
					setBroadcastDirs();
					loadDistributionLists();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			
			}
		});
		
		
		
		new MenuItem(filemenu, SWT.SEPARATOR);

		MenuItem closeItem = new MenuItem(filemenu, SWT.PUSH);
		closeItem.setText("Close");
		closeItem.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				m_display.dispose();
			}
		}
		);
		
		MenuItem options = new MenuItem(menu, SWT.CASCADE);
		options.setText("Options");

		final Menu optionsMenu = new Menu(shell, SWT.DROP_DOWN);
		options.setMenu(optionsMenu);

		MenuItem pcConfigItem = new MenuItem(optionsMenu, SWT.PUSH);
		pcConfigItem.setText("PartnerConnect Options");
		
		final FileTransferGUI ftGUI = this;
		
		pcConfigItem.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event e) {
				shell.setEnabled(false);
				// These references are captured before the configuration shell runs, so that if
				// the static directory fields point elsewhere afterwards, the old contents can be
				// carried over.
				File old_dlToHub = dlToHub;
				File old_dlArchive = dlArchive;
				File old_dlManifests = dlManifests;
				
				ConfigureShell configShell = new ConfigureShell(m_display, ftGUI, m_config, m_args);
				configShell.doConfigShell();
				
				try {
					// The two broadcast folders copy only their directory tree (onlyMakeDirs
					// true); manifests are copied with their files. copyFiles does nothing when
					// the old and new paths are the same.
					copyFiles(old_dlToHub.getAbsolutePath(), dlToHub.getAbsolutePath(), true);
					copyFiles(old_dlArchive.getAbsolutePath(), dlArchive.getAbsolutePath(), true);
					copyFiles(old_dlManifests.getAbsolutePath(), dlManifests.getAbsolutePath(), false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// Points every tab at the possibly new data directory before the lists are
				// reloaded and the tables refreshed.
				m_sendTab.setDataDir(data.getAbsolutePath());
				m_receiveTab.setRootDir(data.getAbsolutePath());
				m_archiveTab.setRootDir(data.getAbsolutePath());
				
				try {
					// Reloading is needed because the businesses and distribution lists are read
					// from folders under the data directory, which may have changed.
					ftGUI.loadBusinesses();
					m_config.setBusinesses(m_businesses);
					
					ftGUI.loadDistributionLists();
					m_config.setDistributionLists(m_distributionLists);
				} catch(IOException ioe) {
					System.out.println("IO Error while refreshing businesses and distribution lists");
				}
				
				shell.setEnabled(true);
				loadShellText(shell);
				shell.setFocus();

				m_sendTab.redrawSendPartnerTable();
				m_receiveTab.refreshPartnerTable();
				m_archiveTab.refreshPartnerTable();
				
				m_historyTab.refresh();
			}			
		});
		
		MenuItem cryptoConfigItem = new MenuItem(optionsMenu, SWT.PUSH);
		cryptoConfigItem.setText("Encryption Options");
		
		cryptoConfigItem.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event e) {
				shell.setEnabled(false);
				
				CryptoConfigDialog cryptoShell = new CryptoConfigDialog(m_display);
				cryptoShell.setBusinesses(m_businesses);
				cryptoShell.setConfig(m_config);
				cryptoShell.draw();
				
				shell.setEnabled(true);
				shell.setFocus();
			}			
		});
		
		MenuItem guiConfigItem = new MenuItem(optionsMenu, SWT.PUSH);
		guiConfigItem.setText("GUI Options");
		
		final MenuItem configPasswordItem = new MenuItem(optionsMenu, SWT.PUSH);
		configPasswordItem.setText("Change Config Password");
		
		configPasswordItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				ChangePasswordDialog cpDialog = new ChangePasswordDialog(new Shell(m_display));
				cpDialog.setConfig(m_config);
				cpDialog.open();				
				setPassword();								
			}			
		});
		// Password changes are offered only in secure mode; the GUI Options handler rechecks this
		// after its dialog closes.
		configPasswordItem.setEnabled(m_config.isSecure()); 
		
		// add config listener
		// and refresh values stored in obj vars
		guiConfigItem.addListener(SWT.Selection, new Listener() {			
			public void handleEvent(Event e) {
				
				GUIConfigDialog guiDialog = new GUIConfigDialog(new Shell(m_display, SWT.CLOSE|SWT.MIN|SWT.BORDER|SWT.ON_TOP));
				// disable current window
				shell.setEnabled(false);
				guiDialog.setConfig(m_config);
		
				// open config dialog (BLOCKS)
				guiDialog.open();
				configPasswordItem.setEnabled(m_config.isSecure());
				// Reads the tray setting again after the dialog so the icon is created, rewired or
				// removed to match the new config.
				boolean doTray = Boolean.valueOf(m_config.getValue("gui.tray_icon"));
					if(doTray) {
						createTray(shell, shellAdapter);
					} else {
						disposeTray(shell, shellAdapter);
					}
				// re-enable current window
				setPassword();
				shell.setEnabled(true);
				shell.setVisible (true);
			     	shell.setActive ();
			     	shell.setFocus ();
			     	shell.setMinimized (false);
			}
		});
	}
	
	protected void createTabs(final Composite composite) {		
		final TabFolder tabFolder = new TabFolder(composite, SWT.TOP);

		// The call order sets the tab indices; Send must come first because the listener below
		// treats index 0 as the Send tab.
		createSendTab(tabFolder);		
		createReceiveTab(tabFolder);
		createArchiveTab(tabFolder);
		createHistoryTab(tabFolder);
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Menu menuBar = composite.getShell().getMenuBar();
				MenuItem fileMenuItem = menuBar.getItem(0);
				Menu fileMenu = fileMenuItem.getMenu();
				// The File menu's distribution-list item and separator are enabled only while the
				// Send tab is selected.
				if ( tabFolder.getSelectionIndex() == 0 ) {
					fileMenu.getItem(0).setEnabled(true);
					fileMenu.getItem(1).setEnabled(true);
				} else {
					fileMenu.getItem(0).setEnabled(false);
					fileMenu.getItem(1).setEnabled(false);
				}
			}
		});
	}
	
	protected void createSendTab(TabFolder tabFolder) {
		m_sendTab = new SendTab(tabFolder, this);
		m_sendTab.setBusinesses(m_businesses);
		m_sendTab.setDistributionLists(m_distributionLists);
		// The tabs get the raw data_directory string, which can be null when the key is missing.
		m_sendTab.setDataDir(m_config.getValue("data_directory"));
		m_sendTab.draw();
		
		TabItem sendTabItem = new TabItem(tabFolder, SWT.NONE);
		sendTabItem.setText("Send Files");
		sendTabItem.setImage(new Image(m_display, "../system/uiResources/send.png"));
		sendTabItem.setControl(m_sendTab);		
	}
	
	protected void createReceiveTab(TabFolder tabFolder) {
		m_receiveTab = new ReceiveTab(tabFolder, this);
		m_receiveTab.setBusinesses(m_businesses);
		m_receiveTab.setRootDir(m_config.getValue("data_directory"));
		m_receiveTab.draw();
		
		TabItem receiveTabItem = new TabItem(tabFolder, SWT.NONE);
		receiveTabItem.setText("Receive Files");
		receiveTabItem.setImage(new Image(m_display, "../system/uiResources/receive.png"));
		receiveTabItem.setControl(m_receiveTab);
	}
	
	protected void createArchiveTab(TabFolder tabFolder) {
		m_archiveTab = new ArchiveTab(tabFolder);
		m_archiveTab.setBusinesses(m_businesses);
		m_archiveTab.setDistributionLists(m_distributionLists);
		m_archiveTab.setRootDir(m_config.getValue("data_directory"));
		m_archiveTab.draw();
		
		TabItem archiveTabItem = new TabItem(tabFolder, SWT.NONE);
		archiveTabItem.setText("Sent Archive");
		archiveTabItem.setImage(new Image(m_display, "../system/uiResources/archive.png"));
		archiveTabItem.setControl(m_archiveTab);
	}
	
	protected void createHistoryTab(TabFolder tabFolder) {
		m_historyTab = new HistoryTab(tabFolder);
		m_historyTab.setConfig(m_config);
		m_historyTab.draw();
		
		TabItem historyTabItem = new TabItem(tabFolder, SWT.NONE);
		historyTabItem.setText("History");
		historyTabItem.setImage(new Image(m_display, "../system/uiResources/history.png"));
		historyTabItem.setControl(m_historyTab);
	}
	
	/**
	 * Adds the client_login value to the window title when it is present and non-empty.
	 */
	protected void loadShellText(Shell shell) {
		String login = m_config.getValue("client_login");
		if(login != null && login.length() > 0) {
			shell.setText("Galrotia PartnerConnect - " + login);
		}
		else {
			shell.setText("Galrotia PartnerConnect");
		}
	}
	
	/**
	 * Writes the static flag, so the value reaches every instance and the next doGUI check.
	 */
	public void setInitialized(boolean initialized ) {
		m_initialized = initialized;
	}
	
	public void refreshHistory() {
		m_historyTab.refresh();
	}

	/**
	 * Replaces the list object rather than refilling it.
	 */
	public void setBusinesses(ArrayList<String> businesses) {
		m_businesses  = businesses;
	}
	
	/**
	 * Recursive copy. A directory is recreated at the destination with mkdirs, and each entry is
	 * copied under the same name. A file is copied only when onlyMakeDirs is false. For
	 * src/a/x.txt with onlyMakeDirs true, only dst/a is created.
	 */
	private void copyFiles(String srcPath, String dstPath, boolean onlyMakeDirs) throws IOException
    {
        if ( srcPath.equals(dstPath) )
        {
            return;
        }
        File src = new File(srcPath);
        File dest = new File(dstPath);
        if ( src.isDirectory() )
        {
            dest.mkdirs();
            String list[] = src.list();
            for ( int i = 0; i < list.length; i++ )
            {
                String dest1 = dest.getAbsolutePath()+File.separator+list[i];
                String src1 = src.getAbsolutePath()+File.separator+list[i];
                copyFiles(src1 , dest1, onlyMakeDirs);
            }
        }
        else if(!onlyMakeDirs)
        {
            try ( FileInputStream fin = new FileInputStream(src);
                  FileOutputStream fout = new FileOutputStream(dest) )
            {
                int c;
                // Copies one byte per call until read returns -1 at end of file;
                // try-with-resources closes both streams even if a read or write throws.
                while ( (c = fin.read()) >= 0 )
                {
                    fout.write(c);
                }
            }
        }
    }
}
