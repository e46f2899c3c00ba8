/*
 * Shows every file-history record as a row of a six-column table inside a tab. draw() builds the
 * table once, adds the column-sort and double-click handlers, and fills it through loadHistory();
 * refresh() clears the rows and fills them again. Each row carries its transfer key under the
 * "PROCESS_ID" data key. The double-click handler reads that key and the workspace settings given
 * through setConfig to open a reporting page in the system browser.
 */
package com.galrotia.pcftc.gui.history;

import com.galrotia.pcftc.db.FileHistory;
import com.galrotia.pcftc.db.FileHistoryId;
import com.galrotia.pcftc.db.FileHistoryManager;
import com.galrotia.pcftc.gui.config.Config;
import com.galrotia.pcftc.gui.util.Base64Util;

import java.net.URLEncoder;
import java.text.Collator;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * <P>This class represents the "History" tab.  It has no fancy conditional logic, processing, etc.
 * It just draws all of the history received/sent (current repository contents).</P>
 */
public class HistoryTab
extends Composite
{
	
	protected TabFolder m_tabFolder = null;
	protected Table m_historyTable = null;
	/**
	 * Read only by the double-click handler; setConfig must have supplied it before a row is
	 * double-clicked.
	 */
	protected Config m_config = null;
	
	public HistoryTab(TabFolder tabFolder)
	{
		super(tabFolder, SWT.NONE);
		m_tabFolder = tabFolder;
	}
	
	/**
	 * Must be called once after construction; calling it again would add a second table and column
	 * set to this composite.
	 */
	public void draw()
	{
		this.setLayout(new FormLayout());
		
		Composite tableComposite = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		tableComposite.setLayout(gridLayout);
		Label receiveTableLabel = new Label(tableComposite, SWT.LEFT);
		receiveTableLabel.setText("File History");
		receiveTableLabel.setToolTipText("The list of files send/received by PartnerConnect");
		GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
		receiveTableLabel.setLayoutData(labelGD);
		m_historyTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		m_historyTable.setHeaderVisible(true);
		m_historyTable.setLinesVisible(true);
		
		TableColumn processID = new TableColumn(m_historyTable, SWT.LEFT);
		processID.setText("Process ID");
		processID.setWidth(100);
		TableColumn parentProcessID = new TableColumn(m_historyTable, SWT.LEFT);
		parentProcessID.setText("Parent Process ID");
		parentProcessID.setWidth(100);
		TableColumn action = new TableColumn(m_historyTable, SWT.LEFT);
		action.setText("Action");
		action.setWidth(50);
		TableColumn fileName = new TableColumn(m_historyTable, SWT.LEFT);
		fileName.setText("File Name");
		fileName.setWidth(200);
		TableColumn partner = new TableColumn(m_historyTable, SWT.LEFT);
		partner.setText("Partner");
		partner.setWidth(150);
        TableColumn date = new TableColumn(m_historyTable, SWT.LEFT);
        date.setText("Date Processed");
        date.setWidth(200);
        
        /**
         * Performs the resorting logic on the History table
         */
        Listener sortListener = new Listener()
        {
            public void handleEvent(Event e)
            {
                // determine the sort column
                TableItem[] items = m_historyTable.getItems();
                Collator collator = Collator.getInstance(Locale.getDefault());
                TableColumn column = (TableColumn)e.widget;
                // Index 0 (Process ID) is also the fallback for any column not matched below, and
                // matches the column order built above.
                int index = 0;
                if(column == parentProcessID)
                {
                	index = 1;
                }
                else if(column == action)
                {
                	index = 2;
                }
                else if(column == fileName)
                {
                	index = 3;
                }
                else if(column == partner)
                {
                	index = 4;
                }
                else if(column == date)
                {
                	index = 5;
                }
                // sort the data based on the column
                for(int i = 1; i < items.length; i++)
                {
                    // Insertion sort in ascending collator order: row i moves in front of the
                    // first earlier row whose text sorts after it. For column texts b, c, a, row 1
                    // ("c") stays put, then row 2 ("a") sorts before row 0's "b" and is moved to
                    // index 0, giving a, b, c. Comparison is textual, so "10" sorts before "9".
                    String value1 = items[i].getText(index);
                    for(int j = 0; j < i; j++)
                    {
                        String value2 = items[j].getText(index);
                        if (collator.compare(value1, value2) < 0)
                        {
                            // TableItems cannot be moved, so the row is copied into all six texts
                            // and its PROCESS_ID, disposed, and recreated at index j.
                            String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2), items[i].getText(3), items[i].getText(4), items[i].getText(5)};
                            Object processId = items[i].getData("PROCESS_ID");
                            items[i].dispose();
                            TableItem item = new TableItem(m_historyTable, SWT.NONE, j);
                            item.setText(values);
                            item.setData("PROCESS_ID", processId);
                            // The old array still holds the disposed item and old positions, so it
                            // is refetched before the next row is read.
                            items = m_historyTable.getItems();
                            // Only the first position is needed; later earlier rows sort at or
                            // after this one.
                            break;
                        }
                    }
                }
                // mark the sort column in the table
                m_historyTable.setSortColumn(column);
            }
        };
        // All six columns share the one listener, which works out the column index from the
        // clicked widget.
        processID.addListener(SWT.Selection, sortListener);
        parentProcessID.addListener(SWT.Selection, sortListener);
        action.addListener(SWT.Selection, sortListener);
        fileName.addListener(SWT.Selection, sortListener);
        partner.addListener(SWT.Selection, sortListener);
        date.addListener(SWT.Selection, sortListener);

        /**
         * Launches the details of the history window when the row is double-clicked
         */
        m_historyTable.addMouseListener(new MouseAdapter()
        {
        	public void mouseDoubleClick(MouseEvent e)
        	{
        		TableItem[] selectedItems = m_historyTable.getSelection();
        		if(selectedItems.length > 0)
        		{
        			// With several rows selected, only the first selected one is opened.
        			TableItem item = selectedItems[0];
	        		Long tranPKEY = (Long)item.getData("PROCESS_ID");
	        		String url = m_config.getValue("workspace_url_root");
	        		String login = m_config.getValue("workspace_login");
	        		String pass = m_config.getValue("workspace_password");
	        		String domain = m_config.getValue("workspace_domain");
	        		// All four settings must be present and non-empty; otherwise the double-click
	        		// does nothing.
	        		if(url != null && url.length() > 0 && login != null && login.length() > 0 && pass != null && pass.length() > 0 && domain != null && domain.length() > 0)
	        		{
	        			// getTimeInMillis is milliseconds since the epoch whatever the time zone,
	        			// so the timestamp is the current instant.
	        			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	        			long lnTimestamp = calendar.getTimeInMillis();
	        			String timestamp = String.valueOf(lnTimestamp);
	        			// Credential is login:password:domain:timestamp, Base64-encoded here and
	        			// then URL-encoded so Base64 characters such as '+', '/' and '=' survive
	        			// in the query string.
	        			String credential = login + ":" + pass + ":" + domain + ":" + timestamp;
	        			credential = Base64Util.encode(credential);
	        			try
	        			{
	        				StringBuffer sBuffer = new StringBuffer();
	        				sBuffer.append(url);
	        				sBuffer.append("/controller?action=AUTOLOGIN&CREDENTIAL=");
	        				sBuffer.append(URLEncoder.encode(credential, "UTF-8"));
	        				sBuffer.append("&NEXT_ACTION=REPORTING-SUBMIT_SINGLE_SEARCH&TRAN_PKEY=");
	        				// The transfer key stored with the row in loadHistory, cast to Long
	        				// above.
	        				sBuffer.append(tranPKEY.toString());
	        				sBuffer.append("&PREVIOUS=REPORTING-SINGLE_SEARCH");
	        				Program.launch(sBuffer.toString());
	        			}
	        			catch (Exception ne)
	        			{
							// Encoding or launch failures are only printed; no message reaches the
							// user.
							ne.printStackTrace();
						}
	        		}
	        		
        		}
        	}
        });
		
		// Rows are added before the layout data is set; the table is fully built before the
		// composite is laid out.
		loadHistory();
		
		GridData tableGD = new GridData(GridData.FILL_BOTH);
		m_historyTable.setLayoutData(tableGD);
		
		FormData tableFormData = new FormData();
		// Keeps a 10-pixel margin on every side, with the right and bottom edges measured back
		// from 100% of the tab.
		tableFormData.top = new FormAttachment(0, 10);
		tableFormData.left = new FormAttachment(0, 10);
		tableFormData.right = new FormAttachment(100, -10);
		tableFormData.bottom = new FormAttachment(100, -10);
		tableComposite.setLayoutData(tableFormData);
	}
	
	/**
	 * <P>Loads the history for this history tab.</P>
	 * @return - True if successful, false otherwise.
	 */
	protected boolean loadHistory()
	{
		// Stays false only when retrieval or row building throws; rows added before the failure
		// remain in the table.
		boolean success = false;
		FileHistoryManager manager = new FileHistoryManager();
		FileHistory[] fhArr = null;
		try
		{
			fhArr = manager.retrieveAllFileHistory();
			if(fhArr != null)
			{
				for(int i=0; i<fhArr.length; i++)
				{
					FileHistory temp = fhArr[i];
					Long iTranKeyParent = temp.getTranKeyParent();
					String strTranKeyParent = "";
					if(iTranKeyParent != null)
					{
						strTranKeyParent = String.valueOf(iTranKeyParent);
					}
					FileHistoryId id = temp.getId();
					// DIRECTION_RECEIVED = 01
					// DIRECTION_SENT = 02
					String strAction = id.getDirection().equals(FileHistory.DIRECTION_RECEIVE) ? "Received" : "Sent";
					// if received, partner is the sender.  if sent, partner is the receiver.
					String strPartner = id.getDirection().equals(FileHistory.DIRECTION_RECEIVE) ? temp.getSender() : temp.getReceiver();
					TableItem tempItem = new TableItem(m_historyTable, SWT.NONE);
					// Column order must match the columns built in draw() and the six texts copied
					// by the sort listener.
					tempItem.setText(new String[]{id.getTranKey().toString(), strTranKeyParent, strAction, temp.getFileName(), strPartner, temp.getDate().toString()});
					// Stored as the Long transfer key; the double-click handler casts it back to
					// Long.
					tempItem.setData("PROCESS_ID", id.getTranKey());
				}
			}
			// A null result array counts as success with no rows.
			success = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}
	
	public boolean refresh()
	{
		// Without clearing first, each reload would append the records again after the existing
		// rows.
		m_historyTable.removeAll();
		return loadHistory();
	}
	
	public void setConfig(Config config)
	{
		m_config = config;
	}
	
	public static void main(String[] args)
	{
	}

}
