/*
 * Runs a modal SWT dialog that shows the distribution list names held in the m_distributionLists
 * list and lets the user create, edit, copy, validate or delete one. Create, Edit and Copy hand
 * the same businesses and distribution-list objects to a DistributionListShell, then rebuild the
 * table from m_distributionLists once that shell's open() returns. Validate gets the hub's trader
 * names over SOAP, loads the send-encrypt options from the config map, and runs DLValidator on the
 * selected name. Delete removes the list's toHub and archive subdirectories and its manifest file,
 * then drops the name from the shared list. Each row's tooltip text is built from the manifest
 * file's lines, and open() runs its own event loop until the shell is disposed.
 */
package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.DLValidator;
import com.galrotia.pcftc.cryptoptions.Options;
import com.galrotia.pcftc.gui.FileTransferGUI;
import com.galrotia.pcftc.gui.config.Config;
import com.galrotia.pcftc.gui.config.ConfigEntry;
import com.galrotia.pcftc.gui.config.CryptoConfigLoader;
import com.galrotia.pcftc.gui.soap.PCSoapCallWrapper;
import com.galrotia.pcftc.gui.util.ToolTipHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ManageDistListShell {
	
	protected Display m_display = null;
	protected String[] m_args = null;
	protected boolean m_success = false;
	protected Table m_distListTable = null;
	protected Shell m_shell = null;
	protected ArrayList<String> m_businesses = null;
	protected ArrayList<String> m_distributionLists = null;
	
	/**
	 * Field initializers run before the constructor body, so m_display is still null when this
	 * image is created. The single Image is shared by every row in both the initial fill and each
	 * redraw.
	 */
	private Image m_distListImage = new Image(m_display, "../system/uiResources/group.png");
	
	// Need these to validate DLs
	protected Map<String, ConfigEntry> m_config = null;
	/**
	 * Replaced on every Validate click with the map returned by CryptoConfigLoader, and then
	 * handed to DLValidator.
	 */
	protected HashMap<String, Options> hmCrypto = new HashMap<String, Options>();
	
	public ManageDistListShell(Display display, String[] args, ArrayList<String> businesses, ArrayList<String> distributionLists, Config config)
	{
		m_display = display;
		m_args = args;
		m_businesses = businesses;
		m_distributionLists = distributionLists;
		// Only the map from config.getConfig() is kept; it is read when building both the
		// CryptoConfigLoader and the DLValidator.
		m_config = config.getConfig();
	} // End constructor
	
	
	public void open()
	{
		// Create Shell
		final Shell shell = m_shell = new Shell(m_display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.TOOL);
		// The centering code below reads these bounds, so the dialog is positioned for a 400 by
		// 360 window.
		shell.setSize(400, 360);
		shell.setLayout(new FormLayout());
		shell.setText("Manage Distribution Lists");
		
		
		// Add a label
		Label label = new Label(shell, SWT.NONE);
		label.setText("Distribution Lists");
		FormData labelFormData = new FormData();
		labelFormData.top = new FormAttachment(0, 10);
		labelFormData.left = new FormAttachment(0, 10);
		// The label and table fill the left 70% of the width minus 5 px. Every button attaches to
		// the table's right edge, so they share the remaining column.
		labelFormData.right = new FormAttachment(70, -5);
		labelFormData.bottom = new FormAttachment(0, 30);
		label.setLayoutData(labelFormData);
		
		
		// Add a table with proper columns
		m_distListTable = new Table(shell, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		
		// Add columns to table
		TableColumn col0 = new TableColumn(m_distListTable, SWT.LEFT);
		col0.setText("");
		// This narrow, untitled column holds only the row image, and the name goes in column 1,
		// which is why getSelectedDL reads getText(1).
		col0.setWidth(20);
		
		TableColumn col1 = new TableColumn(m_distListTable, SWT.LEFT);
		col1.setText("Name");
		col1.setWidth(240);
		
		
		// Make form data for the table
		FormData tableFormData = new FormData();
		// Attaching to the label places the table top at the label's bottom, which is 30 px from
		// the top.
		tableFormData.top = new FormAttachment(label, 0);
		tableFormData.left = new FormAttachment(0, 10);
		tableFormData.right = new FormAttachment(70, -5);
		tableFormData.bottom = new FormAttachment(100, -10);
		m_distListTable.setLayoutData(tableFormData);
		
		// Populate table with distribution lists. These calls will be kept up to date: just re-read the m_distributionLists anytime its size changes.
		if (m_distributionLists!= null)
		{
			// This fill repeats the body of redrawDistListTable without removeAll, so any change
			// to the row format or tip keys must be made in both places.
			for(int i = 0; i < m_distributionLists.size(); i++)
			{
				TableItem tableItem = new TableItem(m_distListTable, SWT.LEFT);
				tableItem.setImage(m_distListImage);
				tableItem.setText(new String[] {"", m_distributionLists.get(i)});
				tableItem.setData("TIP_TITLE", m_distributionLists.get(i));
				tableItem.setData("TIP_TEXT", getDLToolTipText(m_distributionLists.get(i)));
				tableItem.setData("SHOW_TIP", new Boolean(true));
			}
		}
		
		// The TIP_TITLE, TIP_TEXT and SHOW_TIP data set on each row are stored for the hover help
		// switched on here. Rows added later by redrawDistListTable carry the same keys.
		ToolTipHandler handler = new ToolTipHandler(shell);
		handler.activateHoverHelp(m_distListTable);
		
		// Create buttons
		
		Button createButton = new Button(shell, SWT.PUSH);
		createButton.setText("Create");
		FormData createButtonData = new FormData();
		// A 30 px offset lines the first button up with the table top, which sits under the label
		// that ends at 30 px.
		createButtonData.top = new FormAttachment(0, 30);
		createButtonData.left = new FormAttachment(m_distListTable, 10);
		createButtonData.right = new FormAttachment(100, -10);
		createButton.setLayoutData(createButtonData);
		// listener on create button
		createButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) 
			{
				// Disabling this shell while the child dialog is open keeps the user from starting
				// another action or deleting a list at the same time. It is re-enabled and brought
				// to the front afterwards.
				shell.setEnabled(false);
				// Create mode here. Edit and Copy pass their mode with the selected name.
				DistributionListShell dlShell = new DistributionListShell(m_display, DistributionListShell.MODE_CREATE);
				dlShell.setBusinesses(m_businesses);
				dlShell.setDistributionLists(m_distributionLists);
				dlShell.open();
				// The child was given m_distributionLists itself rather than a copy made here, so
				// the table is rebuilt from that list after the child's open() returns.
				redrawDistListTable();
				shell.setEnabled(true);
				shell.setActive();
			}
		});
		
		
		Button editButton = new Button(shell, SWT.PUSH);
		editButton.setText("Edit");
		FormData editButtonData = new FormData();
		editButtonData.top = new FormAttachment(createButton, 10);
		editButtonData.left = new FormAttachment(m_distListTable, 10);
		editButtonData.right = new FormAttachment(100, -10);
		editButton.setLayoutData(editButtonData);
		// listener on edit button
		editButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) 
			{
				// Edit, Copy, Validate and Delete all do nothing when no row is selected, because
				// getSelectedDL then returns null.
				String strSelectedDistList = getSelectedDL();
				if (strSelectedDistList != null)
				{
					shell.setEnabled(false);
					DistributionListShell dlShell = new DistributionListShell(m_display, DistributionListShell.MODE_EDIT, strSelectedDistList);
					dlShell.setBusinesses(m_businesses);
					dlShell.setDistributionLists(m_distributionLists);
					dlShell.open();
					redrawDistListTable();
					shell.setEnabled(true);
					shell.setActive();
				}
			}
		});
		
		
		Button copyButton = new Button(shell, SWT.PUSH);
		copyButton.setText("Copy");
		FormData copyButtonFD = new FormData();
		copyButtonFD.top = new FormAttachment(editButton, 10);
		copyButtonFD.left = new FormAttachment(m_distListTable, 10);
		copyButtonFD.right = new FormAttachment(100, -10);
		copyButton.setLayoutData(copyButtonFD);
		copyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) 
			{
				String strSelectedDistList = getSelectedDL();
				if (strSelectedDistList != null)
				{
					shell.setEnabled(false);
					DistributionListShell dlShell = new DistributionListShell(m_display, DistributionListShell.MODE_COPY, strSelectedDistList);
					dlShell.setBusinesses(m_businesses);
					dlShell.setDistributionLists(m_distributionLists);
					dlShell.open();
					redrawDistListTable();
					shell.setEnabled(true);
					shell.setActive();
				}
			} 
		});
		
		Button validateButton = new Button(shell, SWT.PUSH);
		validateButton.setText("Validate");
		FormData validateButtonData = new FormData();
		validateButtonData.top = new FormAttachment(copyButton, 10);
		validateButtonData.left = new FormAttachment(m_distListTable, 10);
		validateButtonData.right = new FormAttachment(100, -10);
		validateButton.setLayoutData(validateButtonData);
		
		// Listener on validate button
		validateButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) 
			{
				String strDLToValidate = getSelectedDL();
				if (strDLToValidate == null)
				{
					// No distribution list selected
					return;
				}
				
				StringBuffer sbReturnMsg = new StringBuffer("");
				List<String> traderList = null;
				
				// Create new PCSoapCallWrapper object.
				PCSoapCallWrapper soapWrapper;
				// The wrapper is built from the program arguments given to the constructor. Any
				// failure to build it shows a fixed message and ends the click.
				try {soapWrapper = new PCSoapCallWrapper(m_args);}
				catch (Exception ex)
				{
					displayErrorMessage("SOAP Error", "Failed to initialize SOAP object.");
					return;
				}
				
				// Get trader list from hub
				try {traderList = soapWrapper.getTraders(sbReturnMsg);
					// A null trader list is turned into an exception so that it follows the same
					// path as a failed call. The popup then shows whatever getTraders wrote into
					// sbReturnMsg, or a fixed text if it wrote nothing.
					if (traderList == null) throw new Exception();}
				catch (Exception ex)
				{
					if (sbReturnMsg.length()>0) 
						  {displayErrorMessage("SOAP Error", sbReturnMsg.toString());}
					else
					{
						  displayErrorMessage("SOAP Error", "Failed attempt to get trader list from hub.");
					}
					
					return;
				}
				
				// Copy trader list into a HashSet for fast content-checks.
				HashSet<String> hubTraders = new HashSet<String>();
				// Names are lowercased before they are stored, so hubTraders holds only lowercase
				// forms; for example, "TraderA" and "tradera" become one entry.
				Iterator iter = traderList.iterator();
				while (iter.hasNext()) 
				{
				   String trader = (String)iter.next();
				   hubTraders.add(trader.toLowerCase());
				}
				
				// Load crypto objects (send, encrypt option) into hash table.
				CryptoConfigLoader ccLoader = new CryptoConfigLoader(m_config);
				
				
				// The buffer is reset so that no text left over from the SOAP step appears in a
				// config-loading error.
				sbReturnMsg = new StringBuffer("");
				if (ccLoader.loadSendEncryptOptions(sbReturnMsg) == false)
				{
					// Failed to load.
					String strPopupMsg;
					if (sbReturnMsg.length()>0) 
						  {strPopupMsg = sbReturnMsg.toString();}
					else
					{
						  strPopupMsg = "Error: failed to load send encrypt options from config file.";
					}
					displayErrorMessage("Validation Failure", strPopupMsg);
					return;
				}
				hmCrypto = ccLoader.getEncryptOptionsMap();
				
				
				// Validate that distribution list.
				DLValidator dlValidator = new DLValidator(null, hmCrypto, m_config);
				sbReturnMsg = new StringBuffer("");
				List<String> dlDirs = new ArrayList<String>();
				// validateDLDirs takes a list, so the one selected name is wrapped in a
				// single-element list.
				dlDirs.add(strDLToValidate);
				
				if (dlValidator.validateDLDirs(dlDirs, hubTraders, sbReturnMsg))
				{
					// DL was successfully validated.
					displayInfoMessage("Validation Success", "The DL was successfully validated.");
				}
				else
				{
					// DL failed validation.
					String strPopupMsg;
					// The validator's own message is shown when it wrote one; otherwise a generic
					// failure text is used.
					if (sbReturnMsg.length()>0) 
						  {strPopupMsg = sbReturnMsg.toString();}
					else
					{
						  strPopupMsg = "The DL failed validation: unknown error.";
					}
					displayErrorMessage("Validation Failure", strPopupMsg);
					return;
				}
			}
		});
		
		Button deleteButton = new Button(shell, SWT.PUSH);
		deleteButton.setText("Delete");
		FormData deleteButtonData = new FormData();
		deleteButtonData.top = new FormAttachment(validateButton, 10);
		deleteButtonData.left = new FormAttachment(m_distListTable, 10);
		deleteButtonData.right = new FormAttachment(100, -10);
		deleteButton.setLayoutData(deleteButtonData);
		// listener on delete button
		deleteButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) 
			{
				String strDLToRemove = getSelectedDL();
				if (strDLToRemove != null)
				{
					// This is the first confirmation. removeDL may ask a second time if the list's
					// directories still hold files.
					MessageBox mb = new MessageBox(m_shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					mb.setText("Warning");
					mb.setMessage("Are you sure you would like to remove the distribution list: " + strDLToRemove + "?");
					if (mb.open() == SWT.OK) 
					{
						removeDL(strDLToRemove);
						redrawDistListTable();
					}
				}
			}
		});
		
		
		Button okButton = new Button(shell, SWT.PUSH);
		okButton.setText("OK");
		FormData okButtonFD = new FormData();
		okButtonFD.left = new FormAttachment(m_distListTable, 10);
		okButtonFD.right = new FormAttachment(100, -10);
		// The OK button is anchored to the bottom of the shell, while the action buttons stack
		// down from the top.
		okButtonFD.bottom = new FormAttachment(100, -10);
		okButton.setLayoutData(okButtonFD);
		okButton.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) 
			{ 
				// Disposing the shell ends the event loop at the end of open(), which then returns
				// to its caller.
				shell.dispose();
			} 
		});
		
		// Center the dialog
		Monitor primary = m_display.getPrimaryMonitor ();
	    Rectangle pbounds = primary.getBounds ();
	    Rectangle sbounds = shell.getBounds ();
	    // As an example, a 1920 by 1080 primary monitor at origin 0,0 and the 400 by 360 shell
	    // give x = (1920-400)/2 = 760 and y = (1080-360)/2 = 360.
	    int x = pbounds.x + (pbounds.width - sbounds.width) / 2;
	    int y = pbounds.y + (pbounds.height - sbounds.height) / 2;
	    shell.setLocation (x, y);
	    
		// Display shell
		shell.open();
		
		// open() blocks here, dispatching events, until the shell is disposed by OK or the close
		// box.
		while(!shell.isDisposed())
		{
			if(!m_display.readAndDispatch())
			{
				m_display.sleep();
			}
		}
	} // End open
	

	
	public void displayInfoMessage(String title, String msg)
	{
		MessageBox box = new MessageBox(m_shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText(title);
		box.setMessage(msg);
		box.open();
	}
	
	public void displayErrorMessage(String title, String msg)
	{
		MessageBox box = new MessageBox(m_shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(title);
		box.setMessage(msg);
		box.open();
	}
	
	
	/**
	 * The three paths are the name's subdirectories under FileTransferGUI.dlToHub and dlArchive,
	 * plus name.mfs under dlManifests. The empty flags start false and are set only for a
	 * directory that exists and is empty, so a missing directory also triggers the warning below.
	 */
	private void removeDL(String strDLToRemove)
	{
		boolean removeDLSuccess = true;
		boolean isEmptyDlToHubSubDir = false;
		boolean isEmptyDlArchiveSubDir = false;
		
		File dlToHubSubDir = new File(FileTransferGUI.dlToHub, strDLToRemove);
		File dlArchiveSubDir = new File(FileTransferGUI.dlArchive, strDLToRemove);
		File manifestFile = new File(FileTransferGUI.dlManifests, strDLToRemove + ".mfs");
		
		// Warn User if DL is not empty
		// Check if directories are empty
		if (dlToHubSubDir!= null && dlToHubSubDir.isDirectory())
		{
			File[] dlToHubFiles = dlToHubSubDir.listFiles();
			if (dlToHubFiles.length == 0) isEmptyDlToHubSubDir = true;
		}
		if (dlArchiveSubDir!= null && dlArchiveSubDir.isDirectory())
		{
			File[] dlArchiveFiles = dlArchiveSubDir.listFiles();
			if (dlArchiveFiles.length == 0) isEmptyDlArchiveSubDir = true;
		}
		
		// If there's something in directories, warn user.
		String msg = "";
		if (!isEmptyDlToHubSubDir || !isEmptyDlArchiveSubDir)
		{
			msg = "The distribution list's directories are non-empty. Are you sure you want to continue?";
			MessageBox mb = new MessageBox(m_shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			mb.setText("Warning");
			mb.setMessage(msg);
			// Cancel here leaves everything untouched, including the files, the manifest and the
			// list entry.
			if (mb.open() == SWT.CANCEL)  return;	
		}
	
		// Recursively remove "dlToHub" dir
		if (dlToHubSubDir != null && dlToHubSubDir.isDirectory() )
		{
		  removeDLSuccess = removeDLSuccess && recursiveRemoveDir(dlToHubSubDir);
		}	
		
		// Recursively remove "dlArchive" dir
		if (dlArchiveSubDir != null && dlArchiveSubDir.isDirectory() )
		{
			// Because && short-circuits, the archive directory is not touched at all if removing
			// the toHub directory already returned false.
			removeDLSuccess = removeDLSuccess && recursiveRemoveDir(dlArchiveSubDir);
		}
		
		// Remove manifest file in "dlManifestsDirPath"
		if (manifestFile.isFile())
		{
			try 
			{
				manifestFile.delete();
			}
			catch(Exception e)
			{
				// Only an exception thrown by the delete call marks the removal as failed here.
				removeDLSuccess = false;
				e.printStackTrace();
			}
		}
		
		// Remove item in m_distributionLists list in gui. Searches thru each line and compares (no case matching).
		for(int i = 0; i<m_distributionLists.size(); i++)
		{
			// The match ignores case, so removing "Alpha" also drops an entry stored as "alpha".
			// The shared list is changed in place, and the caller's redraw then reflects the
			// change.
			if ( (m_distributionLists.get(i)).equalsIgnoreCase(strDLToRemove))
			{
				m_distributionLists.remove(i);
			}
		}
		
		// Popup message box indicating SUCCESS or FAILURE
		String finalMsg;
		if (removeDLSuccess)
		{
			finalMsg = "The DL was successfully removed.";
		}
		else
		{
			// The name is removed from the list even on this path, so the table no longer shows a
			// list whose parts may still be on disk.
			finalMsg = "Errors occurred while removing the DL.  Some components may not have been removed.";
		}
		
		MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_INFORMATION);
        messageBox.setText("Remove DL");
        messageBox.setMessage(finalMsg);
        messageBox.open();
	} // End removeDL()
	

	
	// Helper method to recursively remove a directory. It will remove all of the directory's files before removing it.
	protected boolean recursiveRemoveDir(File target)
	{
		// Returns true only when the target is a directory that is empty after its contents are
		// deleted and the delete call has been made. A non-directory target returns false and is
		// left alone.
		boolean retVal = true;
		
		try{
			if (target.isDirectory() == true)
			{
				File[] targetDirList = target.listFiles();
				
				// Delete all of the dir's files first.
				for (int i = 0; i< targetDirList.length; i++)
				{
					File temp = targetDirList[i];
					// Results of nested calls are not used directly. A leftover file deep inside
					// still leaves its parent non-empty, and the listing check below then returns
					// false.
					if (temp.isFile()) temp.delete();
					else if (temp.isDirectory()) recursiveRemoveDir(temp);
				}
				
				// Remove empty dirs.
				targetDirList = target.listFiles();  // get new (presumably empty) file listing
				// For example, a directory holding a.txt and sub/b.txt loses a.txt, then sub is
				// emptied and deleted by the recursive call. The new listing is empty, so the
				// target is deleted and true is returned.
				if (targetDirList.length == 0)
					target.delete();
				else
				{
					retVal = false;
				}
			}
			else
			{
				retVal = false;
			}
		}
		catch(Exception e){e.printStackTrace(); retVal = false;}
		
		return retVal;
	} // End recursiveRemoveDir()
	
	protected String getSelectedDL()
	{
		String selectedDL = null;
		// The table is created with SWT.SINGLE, so the selection holds at most one item. An empty
		// selection leaves the result null.
		TableItem[] tableItems = m_distListTable.getSelection();
		
		if (tableItems.length >0)
		{
			TableItem selectedItem = tableItems[0];
			if (selectedItem != null)
			{
				selectedDL = selectedItem.getText(1);
			}
		}
		return selectedDL;
	}
	
	// Clears table and repopulates it with data from the m_distributionLists arraylist.
	protected void redrawDistListTable()
	{
		if (m_distributionLists!= null)
		{
			// The table is cleared only when the list exists. With a null list the old rows stay
			// as they are.
			m_distListTable.removeAll();
			for(int i = 0; i < m_distributionLists.size(); i++)
			{
				TableItem tableItem = new TableItem(m_distListTable, SWT.LEFT);
				tableItem.setImage(m_distListImage);
				tableItem.setText(new String[] {"", m_distributionLists.get(i)});
				tableItem.setData("TIP_TITLE", m_distributionLists.get(i));
				tableItem.setData("TIP_TEXT", getDLToolTipText(m_distributionLists.get(i)));
				tableItem.setData("SHOW_TIP", new Boolean(true));
			}
		}
		
	} // end redrawDistListTable()
	
	// Returns the tooltip text for a distribution list: every non-blank, trimmed line of its
	// manifest file, each followed by a line separator. Empty if there is no manifest file.
	protected String getDLToolTipText(String dlName)
	{
		String text = "";
		BufferedReader br = null;
		
		try
		{
			// Look for the manifest file: it follows the format <DIST_LIST_NAME>.mfs
			File temp = new File(FileTransferGUI.dlManifests, dlName+".mfs");
			// A missing manifest, or a directory with that name, leaves the text as the empty
			// string.
			if (temp.exists() && temp.isFile())
			{
				br = new BufferedReader(new FileReader(temp));
				String line;
				String separator = System.getProperty("line.separator");
			    
				
				// Read in all the lines in the manifest file
				while ((line = br.readLine()) != null) 
			    {
					line = line.trim(); // remove white space, line breaks
					// For example, the lines "  a  ", "" and "b" produce "a" + separator + "b" +
					// separator, because the blank line is dropped after trimming.
					if (line.length()>0) text = text + line + separator;
			    }
				
			} // End if manifest file found
		}
		catch(Exception e) {e.printStackTrace();}
		finally
		{
			if (br != null)
			{
				// The reader is closed in finally, so it is released whether reading finishes or
				// throws.
				try {br.close();br = null;}
				catch(IOException e){e.printStackTrace();}
			}
		}
		
		return(text);
	}

	
} // End ManageDistListShell class
