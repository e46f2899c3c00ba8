/*
 * Shows the files received from trading partners. Partner rows sit in the left table, and the
 * right table lists the files in the selected partner's inbox, the directory
 * rootDir/fromhub/partnerName. setRootDir and setBusinesses must be called before draw, because
 * draw ends by calling loadPartnerTable, which reads both. partnerFiles keeps each partner's last
 * seen file names, and updatesMade compares the current listing with it so that Retrieve Files can
 * show partners with new files in bold. Partner row text carries a "(count)" suffix: addFileCount
 * writes it and removeFileCount strips it wherever the plain name is needed.
 */
package com.galrotia.pcftc.gui.receive;

import com.galrotia.pcftc.gui.FileTransferGUI;
import com.galrotia.pcftc.gui.util.SizeColumnSortListener;
import com.galrotia.pcftc.gui.util.StreamUtil;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ReceiveTab extends Composite {
	protected TabFolder m_tabFolder = null;
	/**
	 * Partner names in display order, one partner row per entry.
	 */
	protected ArrayList<String> m_businesses = null;
	/**
	 * Every inbox path is built as this value + separator + "fromhub" + separator + partner name.
	 */
	protected String m_rootDataDir = null;
	protected FileTransferGUI m_app = null;
	protected Table m_receiveTable = null;
	protected Table m_partnerTable = null;
	protected Label m_receiveTableLabel = null;
	/**
	 * Maps a plain partner name to the file names seen at the last comparison. It stays null until
	 * the first loadReceiveTable call.
	 */
	private HashMap<String, File[]> partnerFiles = null;
	
	/**
	 * Builds no widgets; draw creates all child controls.
	 */
	public ReceiveTab(TabFolder tabFolder, FileTransferGUI gui) {
		super(tabFolder, SWT.NONE);
		m_tabFolder = tabFolder;
		m_app = gui;
	}
	
	/**
	 * Builds the current list of files and determines how many of them are
	 * new compared to the previously stored list
	 * @return the number of new files found
	 */

	private int updatesMade(String strBusiness){

		// This call must come before the containsKey check. On first use it creates partnerFiles,
		// and it also leaves m_receiveTable showing this business's files.
		loadReceiveTable(strBusiness, m_receiveTable);
		
		if (!(partnerFiles.containsKey(strBusiness))){
			File[] files = new File[m_receiveTable.getItemCount()];
			for( int i =0; i< files.length; ++i){
				// getText() returns column 0, the bare file name, so baseline entries are relative
				// names and equality checks compare names only.
				files[i] = new File(m_receiveTable.getItem(i).getText());
			}
			partnerFiles.put(strBusiness, files);
			return 0;
		}
		
		int updateFound = 0;
		
		File[] oldItems = (partnerFiles.get(strBusiness));
		TableItem[] newItems = m_receiveTable.getItems();
		File[] newFiles  = new File[newItems.length];
		File tempFile;

		for ( int i=0; i<newItems.length; ++i){
			tempFile = new File(newItems[i].getText());
			newFiles[i] = tempFile;
			// With no earlier files there is nothing to scan, and every file is new.
			if (oldItems.length == 0) ++updateFound;
			// A file counts as new only when the scan reaches the last old entry without a match.
			// For example, with old {a, b} and new {a, b, c}, c fails at j=0, reaches j=1 as the
			// last index and is counted, giving 1.
			for (int j =0; j< oldItems.length; ++j){
				if(oldItems[j].equals(tempFile)){
					break;
				}
				if (j == (oldItems.length-1)){
					++updateFound;
				}
			}
		}
		
		// The baseline becomes the current listing, so the next call counts only files that appear
		// after this one. Removed files are never counted.
		partnerFiles.put(strBusiness, newFiles);
		return updateFound;
	}

	/**
	 * Read by loadReceiveTable and getSelectedFiles whenever they build a path.
	 */
	public void setRootDir(String rootDataDir) {
		m_rootDataDir = rootDataDir;
	}
	
	public void setBusinesses(ArrayList<String> businesses) {
		m_businesses = businesses;
	}
	
	public void setApplication(FileTransferGUI gui) {
		m_app = gui;
	}
	
	/**
	 * Must run once, after setRootDir and setBusinesses.
	 */
	public void draw() {
		setLayout(new FormLayout());

		//Receive tab - Composite for Labels and table
		Composite tableComposite = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Row one holds the two labels, and row two holds the partner table beside the file table.
		gridLayout.numColumns = 2;
		tableComposite.setLayout(gridLayout);
		
		Label partnerTableLabel = new Label(tableComposite, SWT.LEFT);
		partnerTableLabel.setText("Trading Partners");
		partnerTableLabel.setToolTipText("Choose a trading partner to see the files received");
		GridData partnerTableLabelGD = new GridData();
		partnerTableLabelGD.widthHint = 200;
		partnerTableLabel.setLayoutData(partnerTableLabelGD);
		
		m_receiveTableLabel = new Label(tableComposite, SWT.LEFT);
		m_receiveTableLabel.setText("Received Files");
		m_receiveTableLabel.setToolTipText("Click 'Browse' to add files, 'Send' to send files");
		GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
		m_receiveTableLabel.setLayoutData(labelGD);
                
		// SWT.SINGLE allows at most one selected partner, which is why other code reads only
		// selection[0].
		m_partnerTable = new Table(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		m_partnerTable.setHeaderVisible(false);
		m_partnerTable.setLinesVisible(false);
		GridData partnerTableGD = new GridData(GridData.FILL_VERTICAL);
		partnerTableGD.widthHint = 200;
		m_partnerTable.setLayoutData(partnerTableGD);

		m_partnerTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// removes table contents and rebuilds it
				TableItem[] selected = m_partnerTable.getSelection();
				TableItem item = selected[0];
				
				// BUSN_NAME holds the plain name stored in loadPartnerTable. removeFileCount cuts
				// at the first '(' in that name.
				String strBusiness = (String) (item.getData("BUSN_NAME"));
                                strBusiness = removeFileCount(strBusiness);
				loadReceiveTable(strBusiness, m_receiveTable);
                                int itemcount = m_receiveTable.getItemCount();
				
				// *** Remove Font attribute *** //
				
				Font initialFont=  item.getFont();
				// Only the first font entry whose style is exactly SWT.BOLD is reset, so a
				// combined style such as bold italic does not match.
				FontData [] fontData = initialFont.getFontData();
				boolean change = false;
				for (int i = 0; i < fontData.length; ++i){
					if (fontData[i].getStyle() == (SWT.BOLD)){
						fontData[i].setStyle(SWT.NORMAL);
						change = true;
						break;
					}
				}
				if (change){	
					Font newFont = new Font (m_partnerTable.getDisplay(), fontData);
					item.setFont(newFont);
					// The count is stripped here and re-added with the current count below,
					// e.g. "Acme(3)" becomes "Acme" and then "Acme(5)".
					item.setText(removeFileCount(item.getText())); 
				}
				// The label uses "File" for exactly one row and "Files" otherwise, including zero.
				if ( itemcount == 1 ){
					m_receiveTableLabel.setText(itemcount + " File received from " + item.getText());
				}
				else {
					m_receiveTableLabel.setText(itemcount + " Files received from " + item.getText());
				}
                                
                                // Any old suffix is replaced with the row count just loaded, e.g.
                                // "Acme(2)" becomes "Acme(4)".
                                selected[0].setText(addFileCount(removeFileCount(selected[0].getText()),itemcount));
				
			}
		});
		
		m_receiveTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		m_receiveTable.setHeaderVisible(true);
		m_receiveTable.setLinesVisible(true);
		
		// Every repaint resyncs the label and the selected partner's suffix with the current row
		// count, so they follow row changes made elsewhere, such as the reload after a move.
		m_receiveTable.addPaintListener(new PaintListener()
		{
			
                        @Override
			public void paintControl( PaintEvent e )
			{
				TableItem[] selected = m_partnerTable.getSelection();
				if(selected != null && selected.length > 0){
					int itemcount = m_receiveTable.getItemCount();
					String name = removeFileCount(selected[0].getText());

					if ( itemcount == 1 ){
						m_receiveTableLabel.setText(itemcount + " File received from " + name);
					}
					else {
						m_receiveTableLabel.setText(itemcount + " Files received from " 
								+ name);
					}
                                        selected[0].setText(addFileCount(removeFileCount(selected[0].getText()),itemcount));
				}
			}	
		});
		m_receiveTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (m_partnerTable.getSelectionCount() == 0) {
					// Leaves the file table with no selected rows while no partner is selected.
					m_receiveTable.setSelection(-1);
				}
			}
		});
		
		// Column 0 holds the file name that getSelectedFiles and updatesMade rely on.
		TableColumn name = new TableColumn(m_receiveTable, SWT.LEFT);
		name.setText("File");
		name.setWidth(200);
		
		// Declared final so the anonymous sort listener can compare the clicked column against it.
		final TableColumn size = new TableColumn(m_receiveTable, SWT.LEFT);
		size.setText("Size");
		size.setWidth(100);
		
		TableColumn date = new TableColumn(m_receiveTable, SWT.LEFT);
		date.setText("Received");
		date.setWidth(95);
		
		// Insertion sort on the displayed text of the clicked column, ascending, compared with the
		// default-locale collator (the Received column on its stored time). Each out-of-place row is
		// re-inserted before the first earlier row that sorts after it.
		Listener sortListener = new Listener() {
			@Override
                        public void handleEvent(Event e) {
				TableItem[] items = m_receiveTable.getItems ();
				Collator collator = Collator.getInstance (Locale.getDefault ());
				TableColumn column = (TableColumn)e.widget;
				// Index 0, the File column, is the default when the clicked column is neither size
				// nor date.
				int index = 0;
				if(column == size ) {
					index = 1;
				} else if(column == date) {
					index = 2;
				}
				for (int i=1; i<items.length; i++) {
					String value1 = items [i].getText(index);
					for (int j=0; j<i; j++) {
						String value2 = items [j].getText(index);
						// With names b, a, c: at i=1, "a" sorts before "b" at j=0, so its row is
						// rebuilt at 0, giving a, b, c. At i=2, "c" finds no earlier row after it
						// and stays in place.
						if ((column == date) ? ((Long) items[i].getData("NUMERIC_DATE") < (Long) items[j].getData("NUMERIC_DATE"))
								: (collator.compare (value1, value2) < 0)) {
							String [] values = { items[i].getText (0), items[i].getText (1), items[i].getText (2)};
							Long size = (Long) items[i].getData("NUMERIC_SIZE");
							Long time = (Long) items[i].getData("NUMERIC_DATE");
							// create a new table item and swap appropriate data
							items[i].dispose ();
							// SWT rows cannot be moved, so the row is rebuilt at index j. Only the
							// three column texts, NUMERIC_SIZE and NUMERIC_DATE are carried over.
							TableItem item = new TableItem (m_receiveTable, SWT.NONE, j);
							item.setText (values);
							
							item.setData("NUMERIC_SIZE", size);
							item.setData("NUMERIC_DATE", time);
							// The old array is stale after the dispose and the insert, so it is
							// refetched before the next i.
							items = m_receiveTable.getItems ();
							break;
						}
					}
				}
				// Sets only the header's sort indicator. No sort direction is set.
				m_receiveTable.setSortColumn (column);	
			}
		}; 

		name.addListener(SWT.Selection, sortListener);
		// The size column gets its own listener, because text such as "1.50 MB" does not order by
		// magnitude. loadReceiveTable and the sort listener keep each row's raw length under NUMERIC_SIZE.
		size.addListener(SWT.Selection, new SizeColumnSortListener(m_receiveTable));
		date.addListener(SWT.Selection, sortListener);
		
		// Fills the partner rows and records every partner's baseline before the layout data is
		// set.
		loadPartnerTable();
		
		GridData tableGD = new GridData(GridData.FILL_BOTH);
		m_receiveTable.setLayoutData(tableGD);

		//********** Layout Setting for Composite ****************************************************//
		//left, top, right, bottom
		FormData tableFormData = new FormData();
		// The table area spans the tab with 10-pixel margins and leaves 70 pixels at the bottom
		// for the buttons.
		tableFormData.top = new FormAttachment(0,10);
		tableFormData.left = new FormAttachment(0,10);
		tableFormData.right = new FormAttachment(100, -10);
		tableFormData.bottom = new FormAttachment(100,-70);
		tableComposite.setLayoutData(tableFormData);
		//********************************************************************************************//
		

		Composite buttonComposite = new Composite(this, SWT.NONE);
		buttonComposite.setLayout(new FormLayout());
		
		Button receiveSelectButton = new Button(buttonComposite, SWT.PUSH);
		receiveSelectButton.setText("Select All");
		receiveSelectButton.setSize(100, 20);
		receiveSelectButton.setToolTipText("Click to select all files");
		receiveSelectButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
                    //select all in the file display
                    m_receiveTable.selectAll();
            }
		});
		FormData selectAllFD = new FormData();
		selectAllFD.top = new FormAttachment(tableComposite,0);
		// Select All, Move and Copy sit in three 100-pixel slots at the right edge, directly below
		// the table area.
		selectAllFD.left = new FormAttachment(100,-300);
		selectAllFD.right = new FormAttachment(100,-200);
		selectAllFD.bottom = new FormAttachment(tableComposite,20);
		receiveSelectButton.setLayoutData(selectAllFD);
		
		Button moveButton = new Button(buttonComposite, SWT.PUSH);
		moveButton.setText("Move");
		moveButton.setSize(100, 20);
		moveButton.setToolTipText("Click to move selected files");
		moveButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
            	// Without a selected row an error box is shown and no directory dialog opens.
            	if (m_receiveTable.getSelectionCount() == 0) {
            		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
            		messageBox.setText("Move Error");
            		messageBox.setMessage("You must select a file.");
            		messageBox.open();
            		
        			return;
        		}
        		
            	DirectoryDialog moveDialog = new DirectoryDialog(getShell(), SWT.SAVE);
            	moveDialog.setText("Move location");
         
            	String location = moveDialog.open();
            	// open() returns null when the dialog is cancelled, and then nothing is moved.
            	if (location != null) {
            		moveSelectedFiles(location);
            	}
            }
		});
		FormData moveFD = new FormData();
		moveFD.top = new FormAttachment(tableComposite,0);	
		moveFD.left = new FormAttachment(100,-200);
		moveFD.right = new FormAttachment(100,-100);
		moveFD.bottom = new FormAttachment(tableComposite,20);
		moveButton.setLayoutData(moveFD);	
		
		Button copyButton = new Button(buttonComposite, SWT.PUSH);
		copyButton.setText("Copy");
		copyButton.setSize(100, 20);
		copyButton.setToolTipText("Click to copy selected files");
		copyButton.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e){
            	if (m_receiveTable.getSelectionCount() == 0) {
            		MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
            		messageBox.setText("Copy Error");
            		messageBox.setMessage("You must select a file.");
            		messageBox.open();
            		
        			return;
        		}
        		
            	DirectoryDialog copyDialog = new DirectoryDialog(getShell(), SWT.SAVE);
            	copyDialog.setText("Copy location");
            	
            	String location = copyDialog.open();
            	if (location != null) {
            		copySelectedFiles(location);
            	}
            }
		});
		FormData copyFD = new FormData();
		copyFD.top = new FormAttachment(tableComposite,0);	
		copyFD.left = new FormAttachment(100,-100);
		copyFD.right = new FormAttachment(100,0);
		copyFD.bottom = new FormAttachment(tableComposite,20);
		copyButton.setLayoutData(copyFD);		
		
		Button receiveButton = new Button(buttonComposite, SWT.PUSH);
		receiveButton.setText("Retrieve Files");
		receiveButton.setSize(150, 30);
		receiveButton.setImage(new Image(getDisplay(),"../system/uiResources/receive.png"));
		receiveButton.addSelectionListener(new SelectionAdapter(){
                        @Override
			public void widgetSelected(SelectionEvent e){
				// The parent stays disabled until rpShell.open() returns. enable then also asks
				// m_app to refresh its history.
				disable();
				ReceiveProgressShell rpShell = new ReceiveProgressShell(m_tabFolder.getDisplay(), m_app.getArgs(), null);
				rpShell.open();
				m_receiveTable.removeAll();
				enable();
				
				// Each partner's listing is reloaded and compared with its baseline, and the
				// partner is shown bold when any file is new.
				for(int i=0; i<m_partnerTable.getItemCount(); ++i){
				//set bold/not bold
					String name= removeFileCount(m_partnerTable.getItem(i).getText());
					// Besides counting new files, updatesMade reloads the file table with this
					// partner's files and replaces its baseline.
					int updated = updatesMade(name);
					Font initialFont=  m_partnerTable.getItem(i).getFont();
					FontData [] fontData = initialFont.getFontData();
					int fontStyle;
					if ( updated > 0) {
						fontStyle = (SWT.BOLD);
					}
					else { fontStyle = (SWT.NONE);}
					
					for ( int j = 0; j < fontData.length; ++j)
							fontData[j].setStyle(fontStyle);
					
					Font newFont = new Font(m_partnerTable.getDisplay(), fontData);
					TableItem item = m_partnerTable.getItem(i);
					// Read after updatesMade, so this count equals the listing just loaded.
					int filecount = partnerFiles.get(name).length;
					item.setFont(newFont);
					item.setText(addFileCount(name, filecount));
				}
                                
				// The first partner is selected and the table shows its files, not the last one's.
				if (m_partnerTable.getItemCount() > 0 ){
					// select() sends no selection event, so the listener does not run and the
					// table is reloaded explicitly.
					m_partnerTable.select(0);		
					refreshReceiveTable();
				}
			}
		});
		
		FormData formData = new FormData();
		// Retrieve Files fills a 150 by 30 pixel slot in the bottom-right corner of the button
		// area.
		formData.top = new FormAttachment(100,-30);
		formData.left = new FormAttachment(100,-150);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		receiveButton.setLayoutData(formData);
		
		FormData buttonFD = new FormData();
		// The button area runs from the bottom of the table area to 10 pixels above the tab's
		// bottom edge.
		buttonFD.top = new FormAttachment(tableComposite,0);
		buttonFD.left = new FormAttachment(0,10);
		buttonFD.right = new FormAttachment(100, -10);
		buttonFD.bottom = new FormAttachment(100, -10);
		buttonComposite.setLayoutData(buttonFD);
	}
	
	/**
	 * Rows are rebuilt, but the baselines in partnerFiles persist. loadPartnerTable ignores
	 * updatesMade's count, so rebuilt rows show in normal font and each baseline moves to the
	 * current listing.
	 */
	public void refreshPartnerTable() {
		m_partnerTable.removeAll();
		loadPartnerTable();
		// After removeAll no partner is selected, so the label drops its count text.
		m_receiveTableLabel.setText("Received Files");
	}
	
	protected void refreshReceiveTable () {
		// Requires a selected partner, because element 0 is read without a check.
		TableItem[] partners = m_partnerTable.getSelection();
		String strPartner;
		strPartner = removeFileCount(partners[0].getText());
		loadReceiveTable(strPartner, m_receiveTable);
	}
	//Loads Business names and calls Receive Table function
	//into Variable Partner Table
	protected void loadPartnerTable() {
		//loops through businesses and setting tableitems to busn names
		Image businessImage = new Image(getDisplay(),"../system/uiResources/recipient.png");
		String strBusiness;
		for (int i = 0; i < m_businesses.size(); i++) {
			strBusiness = m_businesses.get(i);
			// On a partner's first sighting this records its baseline and returns 0.
			updatesMade(strBusiness);

			loadReceiveTable(strBusiness, m_receiveTable);

			TableItem item = new TableItem(m_partnerTable, SWT.NONE);
			item.setImage(businessImage);
			// The suffix shows the baseline size, e.g. "Acme(3)" for three files.
			item.setText(addFileCount(strBusiness, partnerFiles.get(strBusiness).length));
			// Keeps the plain name so the selection listener need not parse the row text.
			item.setData("BUSN_NAME",strBusiness);
		}
		m_receiveTable.clearAll();
	}
	
	//Loads Table with information - names files dates
	protected void loadReceiveTable(String strBusiness, Table table) {
		// Clears the target table first, so it lists only this business's files.
		table.removeAll();
		
		String strFromHubDir = m_rootDataDir + File.separator + "fromhub";
		String strBusInboxDir = strFromHubDir + File.separator + strBusiness;
		File tempDir = new File(strBusInboxDir);
		// A missing inbox is reported on System.out, and the table is left empty.
		if (!tempDir.exists()) {
			System.out.println("File [" + strBusInboxDir + "] does not exist");
		} else {
			File[] files = tempDir.listFiles();
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				// Only regular files are listed. Subdirectories are skipped.
				if (file.isFile()) {
					TableItem item = new TableItem(table, SWT.NONE);
					Date lastModified = new Date(files[j].lastModified());
					long fileSize = files[j].length();
					item.setData("NUMERIC_SIZE", new Long(fileSize)); // save the file length for later sorting.
					item.setData("NUMERIC_DATE", new Long(files[j].lastModified())); // and the time, as its text starts with the weekday.
					String strFileSize = null;
					// The pattern always gives two decimals with grouping: 1536 bytes becomes
					// "1.50 KB", 3145728 becomes "3.00 MB" and 500 becomes "500.00 bytes".
					DecimalFormat format = new DecimalFormat("##,###.00");
					if (fileSize >= (1024 * 1024 * 1024)) {
						double reformatted = (double)fileSize / (1024.0*1024*1024);
						strFileSize = format.format(reformatted) + " GB";
					} else if (fileSize >= (1024 * 1024)) {
						double reformatted = (double)fileSize / (1024.0*1024);
						strFileSize = format.format(reformatted) + " MB";
					} else if (fileSize >= 1024) {
						double reformatted = (double)fileSize / 1024.0;
						strFileSize = format.format(reformatted) + " KB";
					} else { // no special formatting
						strFileSize = format.format(fileSize) + " bytes";
					}
					// The text order matches the column order File, Size, Received, which the sort
					// listener copies by index.
					item.setText(new String[] {
							files[j].getName(),
							strFileSize,
							lastModified.toString()
					});
				}
			}
		}
		
		// partnerFiles is created lazily here. When this runs from loadPartnerTable, the partner
		// table is still empty, so the seeding loop does nothing.
		if (partnerFiles == null) {
			partnerFiles = new HashMap<String, File[]>();
			for (int i = 0; i < m_partnerTable.getItemCount(); ++i) {
				String name = removeFileCount(m_partnerTable.getItem(i).getText());
				updatesMade(name);
			}
		}
	}
	
	/**
	 * Disables the parent, so the whole tab folder ignores input while a receive runs.
	 */
	protected void disable() {
		getParent().setEnabled(false);
	}
	
	protected void enable() {
		getParent().setEnabled(true);
		if (m_app != null) {
			m_app.refreshHistory();
		}
	}

	/**
	 * Passes an extra true flag, which is the only difference from the copy call, and then reloads
	 * the table to match the inbox contents afterwards.
	 */
	protected void moveSelectedFiles(String strLocation) {
		ArrayList<File> files = getSelectedFiles();
		// Null means no partner was selected. getSelectedFiles has already shown the error.
		if (files == null) return;
		StreamUtil.copyFiles(getShell(), new File(strLocation), files, true);
		refreshReceiveTable();
	}
	
	protected void copySelectedFiles(String strLocation) {
		ArrayList<File> files = getSelectedFiles();
		if (files == null) return;
		File dest = new File(strLocation);
		
		// The table is not reloaded, because copying leaves the inbox unchanged.
		StreamUtil.copyFiles(getShell(), dest, files); 
	}
	
	/**
	 * Returns the selected rows as files under the selected partner's inbox, or null after an
	 * error box when no partner is selected.
	 */
	protected ArrayList<File> getSelectedFiles() {
		ArrayList<File> files = new ArrayList<File>();
		
		// Get root data directory
		TableItem[] selectedPartners = m_partnerTable.getSelection();
		if (selectedPartners.length == 0) {
			MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
			messageBox.setText("Copy Error");
			messageBox.setMessage("You must select a partner.");
			messageBox.open();
			
			return null;
		}
		String selectedPartner = removeFileCount(selectedPartners[0].getText());
		String strRootDir = m_rootDataDir + File.separator + "fromhub" + File.separator + selectedPartner;
		
		File rootDir = new File(strRootDir);
		
		// Get all of the files in the directory, filtered for selected ones
		TableItem[] selected = m_receiveTable.getSelection();
		for (int i = 0; i < selected.length; ++i) {
			// Joins the inbox directory with the column 0 file name.
			File temp = new File(rootDir, selected[i].getText());
			files.add(temp);
		}
		
		return files;
	}
    /**
     * For example, ("Acme", 3) gives "Acme(3)". A negative count returns the name unchanged.
     */
    private String addFileCount(String str, int count) {
    	if(count < 0) {
    		return str;
    	}
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append("(");
        sb.append(count);
        sb.append(")");
        return sb.toString();
    }

    /**
     * For example, "Acme(3)" gives "Acme". Text without '(' is returned as is, and text is cut at
     * the first '(' even when the name itself contains one.
     */
    private String removeFileCount(String str) {
            int parIndex = str.indexOf("(");
            if(parIndex == -1){
                return str;
            }    
            return str.substring(0, parIndex);
    }
}
