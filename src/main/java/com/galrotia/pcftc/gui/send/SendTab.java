/*
 * Builds the send tab: a table of files bound for a chosen trading partner or distribution list,
 * with buttons to add a directory, add files, remove, clear and send. The values given to the
 * setters (businesses, distribution lists, data directory) are read only when draw() creates the
 * SendTableComposite, so they must be set before draw(). Later, redrawSendPartnerTable passes the
 * data directory on again. Each button first asks the table whether a destination is selected and
 * shows an error box if not; otherwise the action goes to the table. Sending disables the parent
 * widget while the table sends, then re-enables it and refreshes the application's history.
 */
package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.gui.FileTransferGUI;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SendTab extends Composite{
	/**
	 * Static, so it is shared by every SendTab; main sets it to true before building its shell.
	 */
	protected static boolean m_internal = false;
	protected TabFolder m_tabFolder = null;
	protected ArrayList<String> m_businesses = null;
	protected ArrayList<String> m_distributionLists = null;
	protected boolean m_cancelSend = false;
	/**
	 * Last folder picked in either the directory or the file dialog, used as the next dialog's
	 * starting folder; null until the first pick.
	 */
	protected String m_strLastFileDir;
	protected SendTableComposite m_sendTableComposite = null;
	protected String m_dataDir = null;
	protected FileTransferGUI m_app = null;
	
	/**
	 * The application reference given here can be replaced later through setApplication; enable()
	 * tolerates it being null.
	 */
	public SendTab (TabFolder tabFolder, FileTransferGUI gui) {
		super(tabFolder, SWT.NONE);
		m_tabFolder = tabFolder;
		m_app = gui;
	}
	
	public void setBusinesses(ArrayList<String> businesses) {
		m_businesses = businesses;
	}
	
	public void setDistributionLists(ArrayList<String> distLists) {
		m_distributionLists = distLists;
	}
	
	public void setDataDir(String dataDir) {
		m_dataDir = dataDir;
	}

	public void setApplication(FileTransferGUI gui) {
		m_app = gui;
	}

	
	/**
	 * The table is built first because the button composite attaches its top edge to the table,
	 * and the table's setters must run before its own draw().
	 */
	public void draw(){
		this.setLayout(new FormLayout());	

		
		// Main table of shell
		m_sendTableComposite = new SendTableComposite(this, m_app);
		m_sendTableComposite.setBusinesses(m_businesses);
		m_sendTableComposite.setDistributionLists(m_distributionLists);
		//pass the data directory on to the table
		m_sendTableComposite.setDataDirectory(m_dataDir);
		// setDataSubDirs follows setDataDirectory here, the same order redrawSendPartnerTable
		// keeps.
		m_sendTableComposite.setDataSubDirs();
		m_sendTableComposite.draw();
		
		
		// The table sits 10 px in from the top and sides and stops 70 px above the bottom, leaving
		// a strip for the buttons.
		FormData tableFormData = new FormData();
		tableFormData.top = new FormAttachment(0,10);
		tableFormData.left = new FormAttachment(0, 10);
		tableFormData.right = new FormAttachment(100, -10);
		tableFormData.bottom = new FormAttachment(100, -70);
		m_sendTableComposite.setLayoutData(tableFormData);
	
		Composite buttonComposite = new Composite(this,SWT.NONE);
		buttonComposite.setLayout(new FormLayout());
		
		Button dirButton = new Button(buttonComposite, SWT.PUSH);
		dirButton.setText("Add Directory");
		dirButton.setSize(100, 20);
		dirButton.setToolTipText("Click to add a directory");
		dirButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  /*Select a directory through file browser */
		    	  if(!m_sendTableComposite.isPartnerSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Destination Selected");
		    	  	  messageBox.setMessage("You must select a trading partner or distribution list.");
		    	  	  messageBox.open();
		    	  }else {
			    	  // open() returns null when the user cancels, in which case nothing is stored
			    	  // or added.
			    	  DirectoryDialog dialog = new DirectoryDialog(m_tabFolder.getShell(), SWT.SINGLE);
			      	  if (m_strLastFileDir != null) {
			      	    dialog.setFilterPath(m_strLastFileDir);
			      	  }
			      	  dialog.setText("Select Directory");
			      	  String path = dialog.open();
			          if(path != null) {
			          	  // The folder is remembered even when it turns out not to exist, so the
			          	  // next dialog starts there.
			          	  m_strLastFileDir = path;
			          	  File directory = new File(path);
			          	   
			          	  //only add the directory if it exists
			          	  if(directory.exists() == true) {
			          		  m_sendTableComposite.addDirectory(directory);	
			          	  }
			          } 
		    	  }
		      }
		    });
		// The four top buttons sit in 100 px slots counted from the right edge: Add Directory
		// -400..-300, Add Files -300..-200, Remove -200..-100, Clear -100..0, each 20 px high.
		// Once the layout runs, this FormData sets the bounds, replacing the earlier setSize.
		FormData dirButtonFD = new FormData();
		dirButtonFD.top = new FormAttachment(0,0);
		dirButtonFD.left = new FormAttachment(100, -400);
		dirButtonFD.right = new FormAttachment(100, -300);
		dirButtonFD.bottom = new FormAttachment(0, 20);
		dirButton.setLayoutData(dirButtonFD);
		
		Button browseButton = new Button(buttonComposite, SWT.PUSH);
		browseButton.setText("Add Files");
		browseButton.setSize(100, 20);
		browseButton.setToolTipText("Click to add files");
		browseButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  /*Select files through normal file browser */
		    	  if(!m_sendTableComposite.isPartnerSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Destination Selected");
		    	  	  messageBox.setMessage("You must select a trading partner or distribution list.");
		    	  	  messageBox.open();
		    	  }else {
			    	  // SWT.MULTI lets the user pick several files from one folder in a single
			    	  // dialog.
			    	  FileDialog fileDialog = new FileDialog(m_tabFolder.getShell(), SWT.MULTI);
			      	  if (m_strLastFileDir != null) {
			      	    fileDialog.setFilterPath(m_strLastFileDir);
			      	  }
			      	fileDialog.setText("Select Files to Send");
			              // The return value of open() is not used; the chosen names and folder
			              // are read back from the dialog afterwards.
			              fileDialog.open();
			              String[] fileNames = fileDialog.getFileNames();
			              // The file names are bare names, so the folder is passed alongside them
			              // and is also kept as the last folder.
			              String strDirPath = fileDialog.getFilterPath();
			              m_strLastFileDir = strDirPath;
			              if (fileNames != null) {
			              	     m_sendTableComposite.addFiles(strDirPath, fileNames);		
			              }
			              
		    	  }
		    	
		      }
		    });
		FormData browseButtonFD = new FormData();
		browseButtonFD.top = new FormAttachment(0,0);
		browseButtonFD.left = new FormAttachment(100, -300);
		browseButtonFD.right = new FormAttachment(100, -200);
		browseButtonFD.bottom = new FormAttachment(0, 20);
		browseButton.setLayoutData(browseButtonFD);

		Button removeButton = new Button(buttonComposite, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setToolTipText("Click to remove selected files");
		removeButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  /*Remove the selected file(s)*/
		    	  if(!m_sendTableComposite.isPartnerSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Destination Selected");
		    	  	  messageBox.setMessage("You must select a trading partner or distribution list.");
		    	  	  messageBox.open();
		    	  }else if(!m_sendTableComposite.isFileSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Files Selected");
		    	  	  messageBox.setMessage("No files were selected.");
		    	  	  messageBox.open();
		    	  }else {
		    		  m_sendTableComposite.removeSelected();	 
		    	  }
		      }
		    });
		FormData removeButtonFD = new FormData();
		removeButtonFD.top = new FormAttachment(0,0);
		removeButtonFD.left = new FormAttachment(100, -200);
		removeButtonFD.right = new FormAttachment(100, -100);
		removeButtonFD.bottom = new FormAttachment(0, 20);
		removeButton.setLayoutData(removeButtonFD);

		Button clearButton = new Button(buttonComposite, SWT.PUSH);
		clearButton.setText("Clear");
		clearButton.setToolTipText("Click to remove all files");
		clearButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  /*Clear all files from the table that will be sent */
		    	  if(!m_sendTableComposite.isPartnerSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Destination Selected");
		    	  	  messageBox.setMessage("You must select a trading partner or distribution list.");
		    	  	  messageBox.open();
		    	  }else if(m_sendTableComposite.getFileList().length <= 0) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No files to clear.");
		    	  	  messageBox.setMessage("The directory is empty.");
		    	  	  messageBox.open();
		    	  }else {
		    		  m_sendTableComposite.clearRecords();
		    	  	  
		    	  }
		      }
		    });
		FormData clearButtonFD = new FormData();
		clearButtonFD.top = new FormAttachment(0,0);
		clearButtonFD.left = new FormAttachment(100, -100);
		clearButtonFD.right = new FormAttachment(100, 0);
		clearButtonFD.bottom = new FormAttachment(0, 20);
		clearButton.setLayoutData(clearButtonFD);
		
		Button sendButton = new Button(buttonComposite, SWT.PUSH);
		sendButton.setText("Send");
		sendButton.setSize(100, 20);
		sendButton.setToolTipText("Click to Send Files");
		// This path is relative to the process working directory. SWT's Image constructor throws
		// if the file cannot be read. The image is released with the button.
		final Image sendImage = new Image(getDisplay(), "../system/uiResources/send.png");
		sendButton.setImage(sendImage);
		sendButton.addListener(SWT.Dispose, e -> sendImage.dispose());
		// Sending runs on the UI thread: the parent is disabled before sendFiles and re-enabled
		// only after it returns.
		sendButton.addSelectionListener(new SelectionAdapter() {
		      public void widgetSelected(SelectionEvent e) {
		    	  /*Send the files in the table */
		    	  if(!m_sendTableComposite.isPartnerSelected()) {
		    		  MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
		    	  	  messageBox.setText("No Destination Selected");
		    	  	  messageBox.setMessage("You must select a trading partner or distribution list.");
		    	  	  messageBox.open();
		    	  }else {
		    		  // Disabling the parent (the tab folder) blocks input to every tab while the
		    		  // send is in progress.
		    		  disable();
		    		  m_sendTableComposite.sendFiles();
		    		  enable();
		    	  }
		      }
		    });
		// The Send button fills the bottom-right 150 by 30 px of the button strip, below the 20 px
		// row of other buttons.
		FormData sendButtonFD = new FormData();
		sendButtonFD.top = new FormAttachment(100,-30);
		sendButtonFD.left = new FormAttachment(100, -150);
		sendButtonFD.right = new FormAttachment(100, 0);
		sendButtonFD.bottom = new FormAttachment(100, 0);
		sendButton.setLayoutData(sendButtonFD);

		// The strip runs from the table's bottom edge to 10 px above the tab's bottom; with the
		// table ending 70 px up, that leaves 60 px.
		FormData buttonFormData = new FormData();
		buttonFormData.top = new FormAttachment(m_sendTableComposite,0);
		buttonFormData.left = new FormAttachment(0,10);
		buttonFormData.right = new FormAttachment(100,-10);
		buttonFormData.bottom = new FormAttachment(100,-10);
		buttonComposite.setLayoutData(buttonFormData);
	}
	
	/**
	 * Disable the parent of the panel
	 */
	protected void disable() {
		// Because this works on the parent rather than on this composite, every child of the tab
		// folder is disabled with it.
		getParent().setEnabled(false);
	}
	
	/**
	 * Enable the parent of the panel and refresh the history
	 */
	protected void enable() {
		getParent().setEnabled(true);
		// The history refresh is skipped when no application was supplied.
		if(m_app != null) {
			m_app.refreshHistory();
		}
	}
	
	public void openDistributionList() {
		m_sendTableComposite.openDistributionList();
	}
	
	/**
	 * The data directory is passed on again because setDataDir may have changed it since draw().
	 */
	public void redrawSendPartnerTable() {
		m_sendTableComposite.setDataDirectory(m_dataDir);
		m_sendTableComposite.setDataSubDirs();
		m_sendTableComposite.redrawSendPartnerTable();

	}
	
	/**
	 * Standalone start: it opens an 800 by 600 shell holding a tab folder with one "Send Files"
	 * tab item and runs the event loop until the shell is closed.
	 */
	public static void main (String [] args) {
		m_internal = true;
		
		Display display = new Display();
		Shell shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setSize(800, 600);
		shell.setLayout(new FillLayout(SWT.VERTICAL));
		
		TabFolder tabFolder = new TabFolder(shell, SWT.TOP);
		ArrayList<String> businesses = new ArrayList<String>();
		businesses.add("TEST01");
		businesses.add("Test02");
		businesses.add("test03");
		businesses.add("TEST4");
		TabItem item1 = new TabItem(tabFolder, SWT.NONE);
		item1.setText("Send Files");
		
		shell.open ();
		// Standard SWT event loop: it dispatches pending events and sleeps when none are waiting,
		// then disposes the display once the shell is gone.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		display.dispose ();
	}
}
