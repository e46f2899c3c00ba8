package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.gui.FileTransferGUI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class is a window that is can be invoked from the main GUI to edit distribution lists
 */
public class DistributionListShell {
	/**
	 * The mode values are compared directly against m_iMode. CREATE and COPY share the create
	 * path, while EDIT overwrites an existing manifest.
	 */
	public static final int MODE_CREATE = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_COPY = 2;
	
	protected Display m_display = null;
	private final Shell m_shell;
	protected boolean m_success = false;
	
	protected ArrayList<String> m_businesses = new ArrayList<String>();
	protected ArrayList<String> m_distributionLists = new ArrayList<String>();

	protected Table m_partnerTable = null;
	
	protected Text m_dlName = null;
	
	// This set contains all of the businesses in the distribution list being edited
	private HashSet<String> m_selectedBusinessesSet = null;
	
	// This string contains the distribution list, if any, being edited
	protected String m_dlToEdit = null;
	
	// The mode for this instance. This will be one of the constants MODE_CREATE, MODE_EDIT, or MODE_COPY
	protected int m_iMode = MODE_CREATE;
	
	/**
	 * Constructor: This constructor should only be used if the mode is MODE_CREATE or MODE_COPY as a distribuiton
	 * list name is not specified to edit.
	 * @param display
	 * @param mode The mode to use to build the shell (see constants)
	 */
	public DistributionListShell(Display display, int mode) {
		m_display = display;
		m_shell = new Shell(m_display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.TOOL);
		
		m_iMode = mode;
	}// end constructor
	
	/*
	 * Constructor: This constructor should only be used if you are using mode MODE_EDIT, as this specified the
	 * distribution list to edit.
	 */
	public DistributionListShell(Display display, int mode, String strDistListToEdit) {
		m_display = display;
		m_shell = new Shell(m_display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.TOOL);
		
		m_iMode = mode;
		
		m_dlToEdit = strDistListToEdit;
		
		// Loading happens here, before open(), so the checked rows can be set while the table is
		// filled. In COPY mode this pre-checks the source list's businesses but leaves the name
		// field empty, so a new name must be entered.
		m_selectedBusinessesSet = getDLBusinesses(strDistListToEdit);
	}
	
	/**
	 * Opens the window.
	 */
	public void open() {
		// A mode outside the three constants gets the "Edit" title. Its OK handler validates input
		// but then takes neither the create branch nor the edit branch.
		if (m_iMode == MODE_CREATE || m_iMode == MODE_COPY)
			m_shell.setText("Create Distribution List");
		else
			m_shell.setText("Edit Distribution List");
		// The size must be set before the centering step, because the centering math reads the
		// shell bounds.
		m_shell.setSize(200, 360);
		FormLayout layout = new FormLayout();
		m_shell.setLayout(layout);
		
		/*
		 * Add a label that says "Select Businesses" at the top of the window
		 */
		Label label = new Label(m_shell, SWT.NONE);
		label.setText("Select Businesses");
		FormData labelFormData = new FormData();
		labelFormData.top = new FormAttachment(0,10);
		labelFormData.left = new FormAttachment(0, 10);
		labelFormData.right = new FormAttachment(100, -10);
		labelFormData.bottom = new FormAttachment(0, 30);
		label.setLayoutData(labelFormData);
		
		/*
		 * Add a table that contains all of the businesses
		 */
		m_partnerTable = new Table(m_shell, SWT.BORDER | SWT.CHECK | SWT.MULTI);
		FormData tableFormData = new FormData();
		tableFormData.top = new FormAttachment(label, 0);
		tableFormData.left = new FormAttachment(0, 10);
		tableFormData.right = new FormAttachment(100, -10);
		// The bottom offsets stack upward: buttons end 10 above the bottom, the name row ends 40
		// above it, and the table ends 70 above it.
		tableFormData.bottom = new FormAttachment(100, -70);
		m_partnerTable.setLayoutData(tableFormData);
		
		/*
		 * Populate the partner table
		 */
		if (m_businesses !=null){
	        for (int i=0; i< m_businesses.size(); i++) {
	            final TableItem tableItem = new TableItem(m_partnerTable, SWT.LEFT);
	            tableItem.setText(new String[] {m_businesses.get(i)});
	            
	            /*
	             * Check the row if
	             * 1) The mode is edit or copy (i.e. we're working with a pre-existing distribution list) and
	             * 2) The business is in the predefined list of businesses for the distribution list
	             */
	            if ((m_iMode == MODE_EDIT || m_iMode == MODE_COPY) && m_selectedBusinessesSet != null && m_selectedBusinessesSet.contains(m_businesses.get(i)))
	            	tableItem.setChecked(true);
	        }
		}
        
        		
		/*
		 * Create a control group that allows users to enter the distribution list name
		 */
		Label fileNameLabel = new Label(m_shell, SWT.RIGHT);
		fileNameLabel.setText("DL Name:");
		FormData fileNameLabelFD = new FormData();
		fileNameLabelFD.top = new FormAttachment(m_partnerTable, 10);
		fileNameLabelFD.left = new FormAttachment(0, 10);
		fileNameLabelFD.right = new FormAttachment(33, 0);
		fileNameLabelFD.bottom = new FormAttachment(100, -40);
		fileNameLabel.setLayoutData(fileNameLabelFD);

		m_dlName = new Text(m_shell, SWT.BORDER);
		// The name is locked in edit mode so the save writes back to the same manifest that was
		// loaded.
		if (m_iMode == MODE_EDIT && m_dlToEdit != null) {
			m_dlName.setText(m_dlToEdit);
			m_dlName.setEditable(false);
		}
		FormData fileNameFD = new FormData();
		fileNameFD.top = new FormAttachment(m_partnerTable, 10);
		fileNameFD.left = new FormAttachment(fileNameLabel, 5);
		fileNameFD.right = new FormAttachment(100, -10);
		fileNameFD.bottom = new FormAttachment(100, -40);
		m_dlName.setLayoutData(fileNameFD);
		
		/*
		 * Add a button to start processing the action
		 */
		Button okay = new Button(m_shell, SWT.PUSH);
		okay.setText("OK");
		okay.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				/*
				 * Get all of the business names that were selected
				 */
				List<String> selectedBusinessList = getSelectedBusinesses();
				String dlName = getDLName();
				
				// When validation fails, the shell stays open so the user can correct the input
				// and retry.
				if (!isInputValid(dlName, selectedBusinessList)) return;
				
				/*
				 * Either create a new file based on the user input or edit an existing distribution list
				 */
				if (m_iMode == MODE_CREATE || m_iMode == MODE_COPY) {
					// FileNotFoundException extends IOException, so it must be caught first. Any
					// other IOException, including the name-exists case from addNewDL, gets the
					// duplicate-name message.
					try {
						addNewDL(dlName,selectedBusinessList);
						MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_INFORMATION);
						messageBox.setText("Success");    
						messageBox.setMessage("The distribution list was successfully added.");
						messageBox.open();
						// Disposing the shell ends the event loop in open(). On error the shell
						// stays open.
						m_shell.dispose();
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
						MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
						messageBox.setText("Error creating DL");
						messageBox.setMessage("The distribution list could not be created.");
						messageBox.open();
					} catch (IOException io) {
						io.printStackTrace();
						MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
						messageBox.setText("Error creating DL");
						messageBox.setMessage("Cannot create distribution list with same name as an existing distribution list.");
						messageBox.open();
					}
				} else if (m_iMode == MODE_EDIT) {
					try {
						saveEditedDL(dlName, selectedBusinessList);
						MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_INFORMATION);
						messageBox.setText("Success");
						messageBox.setMessage("The distribution list was successfully updated.");
						messageBox.open();
						m_shell.dispose();
					} catch (IOException io) {
						System.out.println("Error creating DL");
						io.printStackTrace();
						MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
						messageBox.setText("Error editing DL");
						messageBox.setMessage("The distribution list could not be saved.");
						messageBox.open();
					}
				}
			}
		});
		FormData okayFD = new FormData();
		okayFD.top = new FormAttachment(fileNameLabel, 10);
		okayFD.left = new FormAttachment(0,10);
		okayFD.right = new FormAttachment(50, -5);
		okayFD.bottom = new FormAttachment(100, -10);
		okay.setLayoutData(okayFD);
		
		/*
		 * Set up a cancel button to dispose of the shell
		 */
		Button cancel = new Button(m_shell, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_shell.dispose();
			}
		});
		FormData cancelFD = new FormData();
		cancelFD.top = new FormAttachment(m_dlName, 10);
		cancelFD.left = new FormAttachment(okay, 5);
		cancelFD.right = new FormAttachment(100,-10);
		cancelFD.bottom = new FormAttachment(100,-10);
		cancel.setLayoutData(cancelFD);

		/*
		 * Center the shell and open.
		 */
	    // retrieve information about the current primary Monitor
	    Monitor primary = m_shell.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds();
	    Rectangle rect = m_shell.getBounds();

	    // Example: a 1920x1080 monitor at origin 0,0 with this 200x360 shell gives x = 860 and y =
	    // 360.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    m_shell.setLocation(x, y);
		
		m_shell.open();
		// open() blocks here until OK succeeds, Cancel is pressed, or the window is closed.
		while (!m_shell.isDisposed()) {
			if (!m_display.readAndDispatch())
				m_display.sleep();
		}	
		
	}
	/*
	 * saveEditedDL
	 * 
	 * Save the distribution list, overwriting the existing manifest
	 * 
	 * @param businessList The list of business names that are in the DL
	 *
	 */
	protected void saveEditedDL(String dlName, List<String> businessList) throws IOException  {
		// The manifest file name is the DL name plus ".mfs". getDLName strips a typed ".mfs"
		// first, so the extension is never doubled.
		String manifestFileName = dlName + ".mfs";
		File manifestFile = new File(FileTransferGUI.dlManifests, manifestFileName);
		if (manifestFile.exists())
			// Delete the existing file so we can write over it.
			manifestFile.delete();

		// Create the file
		manifestFile.createNewFile();
		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;
		try {
			fileWriter = new FileWriter(manifestFile);
			bufferedWriter = new BufferedWriter(fileWriter);
			// One business per line in table order. getDLBusinesses reads back this same format.
			for (int i=0; i<businessList.size(); i++) {
				bufferedWriter.write(businessList.get(i));
				bufferedWriter.newLine();
			}// end for each receiver to write manifest for
			bufferedWriter.flush();
		} catch (Exception e) {
			// A failed write is passed on, so the list is not reported as saved.
			throw e;
		} finally {
			if (bufferedWriter != null) {try {bufferedWriter.close();}catch(Exception e){}}
			if (fileWriter != null) {try {fileWriter.close();}catch(Exception e){}}
		}
		
	}// end saveEditedDL method
	
	/*
	 * addNewDL
	 * 
	 * This method creates a new distribution list
	 * 
	 * @param businessList The list of business names that are in the DL
	 * 
	 * @return always false; failures are reported through exceptions.
	 */
	protected boolean addNewDL(String dlName, List<String> businessList) throws IOException {
		boolean success = false;
		/*
		 * Validate send directory
		 */
		File data = FileTransferGUI.data;
		// The data directory must already exist; it is never created here.
		if (data.exists() && data.isDirectory()) {
			/*
			 * Verify root broadcast directories exists before we try creating a new DL
			 */
			if (!createRootBroadcastDirs())
				throw new FileNotFoundException("Failed creating root broadcast directories.");
			
			String manifestFileName = dlName + ".mfs";
			File newManifestFile = new File(FileTransferGUI.dlManifests, manifestFileName);
			// An existing manifest means the name is taken. That case throws IOException, which
			// the OK handler reports as a duplicate name.
			if (!newManifestFile.exists()) {
				/*
				 * Create the DL manifest.
				 */
				newManifestFile.createNewFile();
				FileWriter fileWriter = null;
				BufferedWriter bufferedWriter = null;
				try {
					fileWriter = new FileWriter(newManifestFile);
					bufferedWriter = new BufferedWriter(fileWriter);
					for (int i=0; i<businessList.size(); i++) {
						bufferedWriter.write(businessList.get(i));
						bufferedWriter.newLine();
					}// end for each receiver to write manifest for
					bufferedWriter.flush();
				} catch (Exception e) {
					// A failed write is passed on, so the list is not reported as added.
					throw e;
				} finally {
					if (bufferedWriter != null) {try {bufferedWriter.close();}catch(Exception e){}}
					if (fileWriter != null) {try {fileWriter.close();}catch(Exception e){}}
				}
			} else {
				throw new IOException("Error creating manifest file: filename already exists.");
			}
			/*
			 * Create the DL subfolders
			 */
			try {
				// mkdir results are not checked, so an already existing subfolder does not stop
				// creation.
				File dlToHubSubDir = new File(FileTransferGUI.dlToHub, dlName);
				dlToHubSubDir.mkdir();
				File dlArchiveSubDir = new File(FileTransferGUI.dlArchive, dlName);
				dlArchiveSubDir.mkdir();
			} catch (Exception e) {
				/*
				 * If we can't create the subdirectories, we want to throw an exception so it's easier to diagnose
				 */
				throw new FileNotFoundException("Failed creating broadcast DL subdirectories.");
			}
			// setDistributionLists stores the caller's list by reference, so the caller sees this
			// addition.
			m_distributionLists.add(dlName);
		} else {
			throw new FileNotFoundException("Directory [" + data.getAbsolutePath() + "] not found");
		}// end else: the send directory is invalid
		return success;
	}// end addNewDL method


	/**
	 * createRootBroadcastDirs
	 * 
	 * Create the root directories for broadcast as designated constants in the main GUI class 
	 * 
	 */
	public boolean createRootBroadcastDirs() {
		File dlToHub = FileTransferGUI.dlToHub;
		File dlArchive = FileTransferGUI.dlArchive;
		File dlManifests = FileTransferGUI.dlManifests;
		
		// An existing directory counts as success. mkdir does not create parents, and the method
		// stops at the first failure, leaving any earlier directories in place.
		if (!dlToHub.isDirectory() && !dlToHub.mkdir()) return false;
		if (!dlArchive.isDirectory() && !dlArchive.mkdir()) return false;
		if (!dlManifests.isDirectory() && !dlManifests.mkdir()) return false;
		
		return true;
	}// end createRootBroadcastDirs method
	
	/*
	 * This method will return the businesses in the specified distribution list. This is used to load
	 * up the receiver list in edit mode to see who is in the distribution list.
	 */
	protected HashSet<String> getDLBusinesses(String dlName) {
		HashSet<String> selectedBusinessesSet = new HashSet<String>();
		BufferedReader br = null;
		try {
			// Get the manifest file
			File manifestFile = new File(FileTransferGUI.dlManifests,dlName + ".mfs");
			if (manifestFile.exists() && manifestFile.isFile()) {
				br = new BufferedReader(new FileReader(manifestFile));
				String line = null;
				while ((line = br.readLine()) != null) {
					// Lines are trimmed and blank lines are skipped. The set collapses duplicate
					// names.
					line = line.trim();
					if (line.length() > 0)
						selectedBusinessesSet.add(line);
				}// end for each line in the manifest file
			}// end if: the file exists
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {try {br.close(); br = null;}catch(IOException ioe) {ioe.printStackTrace();}}
		}
		
		return selectedBusinessesSet;
	}
	
	
	/*
	 * Validate the DL name and selected business list, e.g. making sure a name without spaces was entered and
	 * that at least one business was selected.
	 */
	protected boolean isInputValid(String dlName, List<String> selectedBusinessList) {
		boolean valid = true;
		
		/*
		 * Warn the user if there are no businesses selected
		 */
		if (selectedBusinessList.size() == 0)
		{			
			MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
            messageBox.setText("Error");
            messageBox.setMessage("No receivers were selected.");
            messageBox.open();
            
            return false;
		} else if (selectedBusinessList.size() == 1) {
			MessageBox mb = new MessageBox(m_shell, SWT.ICON_WARNING
	                | SWT.YES | SWT.NO);
	        mb.setText("Warning");
	        mb.setMessage("Are you sure you would like the distribution list to contain only one receiver?");
	        // Only an explicit NO cancels. YES continues on to the name checks.
	        if (mb.open() == SWT.NO) 
	        	return false;
		}// end else if: only 1 receiver is selected
		
		/*
		 * Make sure the DL name was selected
		 */
		if (dlName == null || dlName.length() == 0) {
			MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
            messageBox.setText("Error");
            messageBox.setMessage("Please enter a name for the new distribution list.");
            messageBox.open();
            valid = false;
		}
		else if (dlName.indexOf(' ') >= 0)
		{
			MessageBox messageBox = new MessageBox(m_shell, SWT.ICON_ERROR);
            messageBox.setText("Error");
            messageBox.setMessage("Your distribution list name may not contain spaces");
            messageBox.open();
            valid = false;
		}
		
		return valid;
	}// end isInputValid method
	
	/**
	 * Sets the business names of all businesses available in the GUI.
	 * 
	 * @param businesses
	 */
	public void setBusinesses(ArrayList<String> businesses) {m_businesses = businesses;}
	
	
	/**
	 * Sets the known DLs. Newly created DLs are added to this list.
	 */
	public void setDistributionLists(ArrayList<String> distLists) {m_distributionLists = distLists;}
	
	/**
	 * Finds the selected businesses
	 * 
	 * @return a list containing the selected businesses in the partner list box.
	 */
	protected List<String> getSelectedBusinesses() {
		List<String> selectedBusinessList = new ArrayList<String>();
		/*
		 * Get all of the business names that were selected
		 */
		TableItem[] tableItems = m_partnerTable.getItems();
        // Results come back in table order, which is the order of m_businesses.
        for (int i=0; i< tableItems.length; i++) {
        	final TableItem nextItem = m_partnerTable.getItem(i);
        	
        	if (nextItem.getChecked()) {
        		if (i < 0) System.out.println(", ");
        		System.out.println(nextItem.getText());
        		selectedBusinessList.add(nextItem.getText());            		
        	}
        }
        return selectedBusinessList;
	}
	
	/**
	 * Gets the file name without the manifest extension (.mfs)
	 * @return the trimmed DL name
	 */
	protected String getDLName() {
		String dlName = m_dlName.getText();
		// Trimming happens before the extension check, so "sales.mfs " becomes "sales".
		dlName = dlName.trim();
		if (dlName != null && dlName.endsWith(".mfs"))
		{
			// Remove the extension
			dlName = dlName.substring(0, dlName.length()-4);
		}
		
		return dlName;
	}
	
	/**
	 * Main Method for testing.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Uses the two-argument constructor, so no businesses or lists are set and the table
		// starts empty.
		DistributionListShell shell = new DistributionListShell(new Display(), DistributionListShell.MODE_CREATE);
		shell.open();
	}// end main method

}// end DistributionListShell class
