/*
 * Builds a two-table SWT panel for queuing files to send: a checkable destination table of partner
 * names and distribution lists, and a file table listing the files in the selected destination's
 * folder. Partner rows map to a folder named after them under the data directory's "tohub"
 * subdirectory, and distribution-list rows map to one under "dltohub". Adding copies files into
 * that folder, removing deletes them from disk, and sending opens a SendProgressShell with the
 * application's arguments plus the folder name. Checked rows can be saved to, or restored from, a
 * ".mfs" file with one destination name per line. The setters and setDataSubDirs must run before
 * draw, since draw lists each destination's folder and appends a "(n)" file count to its row text,
 * which removeFileCount strips wherever the bare name is needed.
 */
package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.gui.FileTransferGUI;
import com.galrotia.pcftc.gui.util.SizeColumnSortListener;
import com.galrotia.pcftc.gui.util.ToolTipHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SendTableComposite extends Composite
{
    /**
     * Set to true by main before it opens its stand-alone window.
     */
    protected static boolean m_internal = false;

    /**
     * Destination rows, one per partner followed by one per distribution list; the selection picks
     * the folder shown, and the check boxes mark recipients.
     */
    protected Table m_sendPartnerTable = null;
    /**
     * Files in the selected destination's folder, one row per regular file, with a name column and
     * a formatted size column.
     */
    protected Table m_sendFileTable = null;

    /**
     * Header over the file table, rewritten with the file count and the selected destination's
     * name.
     */
    protected Label m_sendTableLabel = null;

    /**
     * Data directory path; "tohub", "dltohub" and "dlmanifest" are resolved beneath it.
     */
    protected String m_dataDir = null;
    /**
     * Parent of the partner folders; setDataSubDirs sets it to null when the "tohub" directory
     * does not exist.
     */
    protected File m_toHub = null;
    /**
     * Parent of the distribution-list folders; setDataSubDirs sets it to null when the "dltohub"
     * directory does not exist.
     */
    protected File m_dlToHub = null;

    /**
     * File name, without its folder, of the distribution list last saved or opened.
     */
    protected String m_strDLOpened = null;

    /**
     * Cleared after a distribution list is saved or opened.
     */
    protected boolean m_dirty = false;

    /**
     * Partner names; each one becomes a destination row and names that partner's folder under
     * m_toHub.
     */
    protected ArrayList<String> m_businesses = null;
    /**
     * Distribution-list names; each one becomes a destination row, names a folder under m_dlToHub
     * and names a ".mfs" manifest.
     */
    protected ArrayList<String> m_distributionLists = null;

    /**
     * Owning application; sendFiles reads its base arguments from it.
     */
    protected FileTransferGUI m_app = null;

    /**
     * Filled in by sendFiles from m_app just before a send.
     */
    protected String[] m_args = null;

    private static final String ADDMETHOD_DIRECTORY = "directory";
    private static final String ADDMETHOD_FILE = "file";

    /**
     * Key of a row's record type: RECORD_TYPE_PARTNER selects m_toHub as the parent folder, and
     * any other value selects m_dlToHub.
     */
    private static final String RECORD_TYPE_LABEL = "RECORD_TYPE";
    private static final Integer RECORD_TYPE_PARTNER = new Integer(0);
    private static final Integer RECORD_TYPE_DISTRIBUTION = new Integer(1);
    /**
     * Key of a row's bare destination name, kept apart from the displayed text, which carries a
     * "(n)" suffix; it names the folder and is what distribution-list files store and match.
     */
    private static final String RECORD_VALUE_LABEL = "RECORD_VALUE";

    /**
     * Only stores the application; no widgets exist until draw is called.
     */
    public SendTableComposite(Composite composite, FileTransferGUI gui)
    {
        super(composite, SWT.NONE);
        this.m_app = gui;
    }

    /**
     * @return true if all files that were selected were successfully deleted
     */
    public boolean removeSelected()
    {
        // Starts true and is ANDed with each delete result, so a single failed delete makes the
        // result false.
        boolean success = true;

        MessageBox confirmationBox = new MessageBox(this.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        String message = "Delete the selected files from the directory?";
        confirmationBox.setText("Confirmation");
        confirmationBox.setMessage(message);
        // Cancelling also returns false, so the caller cannot tell a cancel apart from a failed
        // delete.
        if (confirmationBox.open() == SWT.CANCEL)
        {
            return false;
        }

        // The selected names go into a set so each directory entry needs only one lookup;
        // duplicate names collapse into one.
        HashSet<String> deleteSet = new HashSet<String>();

        int[] selectedIndices = this.m_sendFileTable.getSelectionIndices();
        for (int i = 0; i < selectedIndices.length; i++)
        {
            int nextIndex = selectedIndices[i];
            TableItem item = this.m_sendFileTable.getItem(nextIndex);
            // Column 0 holds the bare file name written by redrawSendFileTable, which matches
            // File.getName of the entry on disk.
            deleteSet.add(item.getText(0));
        }

        File targetDir = getPartnerTableSelectedDir();

        // When there is no destination folder, nothing is deleted and the result stays true.
        if ((targetDir != null) && targetDir.isDirectory())
        {
            File[] targetDirFiles = targetDir.listFiles();
            for (int i = 0; i < targetDirFiles.length; i++)
            {
                File tempFile = targetDirFiles[i];
                // Only regular files are deleted; a subdirectory with a matching name is skipped.
                if (tempFile.isFile() && deleteSet.contains(tempFile.getName()))
                {
                    // The delete comes first in the && so that an earlier failure does not
                    // short-circuit the remaining deletes.
                    success = (tempFile.delete() && success);
                }
            }
        }

        // Re-reads the folder, so rows whose delete failed stay visible.
        this.redrawSendFileTable(targetDir);

        return success;
    }

    /**
     * @return true if all files removed from the selected partner were successfully deleted
     */
    public boolean clearRecords()
    {
        // Starts true and becomes false as soon as any delete fails.
        boolean success = true;

        MessageBox confirmationBox = new MessageBox(this.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        String message = "Delete all files from the directory?";
        confirmationBox.setText("Confirmation");
        confirmationBox.setMessage(message);
        if (confirmationBox.open() == SWT.CANCEL)
        {
            return false;
        }

        File targetDir = getPartnerTableSelectedDir();

        if ((targetDir != null) && targetDir.isDirectory())
        {
            File[] targetDirFiles = targetDir.listFiles();
            for (int i = 0; i < targetDirFiles.length; i++)
            {
                File tempFile = targetDirFiles[i];
                // Every entry is tried, including subdirectories; File.delete fails on a non-empty
                // directory, which turns the result false. The delete sits before && so later
                // deletes still run.
                success = (tempFile.delete() && success);
            }
        }

        this.redrawSendFileTable(targetDir);

        return success;
    }

    /**
     * Counts checked destination rows rather than selected ones: one checked row gives false, and
     * two or more give true.
     */
    public boolean isBroadcastSend()
    {
        boolean isBroadcast = false;

        int count = 0;
        TableItem[] businesses = this.m_sendPartnerTable.getItems();
        for (int i = 0; i < businesses.length; i++)
        {
            TableItem item = businesses[i];
            if (item.getChecked())
            {
                count++;
            }
        }

        isBroadcast = (count > 1);

        return isBroadcast;
    }

    /**
     * Returns the file table's rows themselves, with the name in column 0 and the formatted size
     * in column 1.
     */
    public TableItem[] getFileList()
    {
        return this.m_sendFileTable.getItems();
    }

    /*
     * Builds the destination table and the file table and registers their listeners. The file table has a file name
     * column and a size column.
     */
    public void draw()
    {

        // Three columns: the first row holds the destination label and the file label, which spans
        // two columns; the second row holds the destination table and the file table, which spans
        // two columns.
        GridLayout tableLayout = new GridLayout();
        tableLayout.numColumns = 3;
        this.setLayout(tableLayout);

        Label destinationLabel = new Label(this, SWT.LEFT);
        destinationLabel.setText("Destination");
        destinationLabel.setToolTipText("Select a Destination");

        this.m_sendTableLabel = new Label(this, SWT.LEFT);
        this.m_sendTableLabel.setText("Files to Send");
        this.m_sendTableLabel.setToolTipText("Click 'Browse' to add files, 'Send' to send files");

        // SINGLE selection decides which folder the file table shows, while the CHECK boxes
        // independently mark the recipients read by isBroadcastSend, validateSend,
        // getRecipientList and saveDistributionList.
        this.m_sendPartnerTable = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK);

        // Both icons are loaded from paths relative to the process's working directory.
        final Image businessImage = new Image(this.getDisplay(), "../system/uiResources/recipient.png");
        final Image distListImage = new Image(this.getDisplay(), "../system/uiResources/group.png");

        // Partners are added before distribution lists, so row indices follow that order.
        if (this.m_businesses != null)
        {
            for (int i = 0; i < this.m_businesses.size(); i++)
            {
                TableItem tableItem = new TableItem(this.m_sendPartnerTable, SWT.LEFT);
                tableItem.setImage(businessImage);
                tableItem.setText(this.m_businesses.get(i));
                tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_PARTNER);
                tableItem.setData(RECORD_VALUE_LABEL, this.m_businesses.get(i));
                // Partner rows carry only a tip text here; redrawSendPartnerTable also gives them
                // a SHOW_TIP of false.
                tableItem.setData("TIP_TEXT", this.m_businesses.get(i));
            }
        }

        if (this.m_distributionLists != null)
        {
            for (int i = 0; i < this.m_distributionLists.size(); i++)
            {
                TableItem tableItem = new TableItem(this.m_sendPartnerTable, SWT.LEFT);
                tableItem.setImage(distListImage);
                tableItem.setText(this.m_distributionLists.get(i));
                tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_DISTRIBUTION);
                tableItem.setData(RECORD_VALUE_LABEL, this.m_distributionLists.get(i));
                tableItem.setData("TIP_TITLE", this.m_distributionLists.get(i));
                // A distribution list's tip text is the content of its manifest file, one
                // destination per line.
                tableItem.setData("TIP_TEXT", getDLToolTipText(this.m_distributionLists.get(i)));
                tableItem.setData("SHOW_TIP", new Boolean(true));
            }
        }

        // On each selection, the destination's folder is listed, and both the header and the row's
        // "(n)" count are refreshed.
        this.m_sendPartnerTable.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // mkdir creates only the last path level, so the folder is created only when its
                // "tohub" or "dltohub" parent already exists.
                File targetDir = getPartnerTableSelectedDir();
                if (!targetDir.exists())
                {
                    targetDir.mkdir();
                }
                if (targetDir.isDirectory())
                {
                    redrawSendFileTable(targetDir);
                }
                else
                {
                    System.out.println("targetDir was not a dir");
                }

                TableItem[] items = m_sendPartnerTable.getSelection();
                if (items != null)
                {
                    int itemcount = m_sendFileTable.getItemCount();
                    if (itemcount == 1)
                    {
                        // Uses the singular "File" when the count is exactly 1 and "Files"
                        // otherwise, so 0 gives "0 Files to Send to Acme".
                        m_sendTableLabel.setText(itemcount + " File to Send to " + removeFileCount(items[0].getText()));
                    }
                    else
                    {
                        m_sendTableLabel.setText(itemcount + " Files to Send to " + removeFileCount(items[0].getText()));
                    }
                    // The old count is stripped before the new one is appended, so the suffixes do
                    // not stack: "Acme(2)" with 3 files becomes "Acme(3)".
                    items[0].setText(addFileCount(removeFileCount(items[0].getText()), itemcount));
                }
                else
                {
                    m_sendTableLabel.setText("Files to Send");
                }
            }
        });

        ToolTipHandler handler = new ToolTipHandler(this.getShell());
        handler.activateHoverHelp(this.m_sendPartnerTable);

        this.m_sendFileTable = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        this.m_sendFileTable.setHeaderVisible(true);
        this.m_sendFileTable.setLinesVisible(true);
        this.m_sendFileTable.setToolTipText("Click 'Browse' to add files, 'Send' to send files");

        final TableColumn fileNameColumn = new TableColumn(this.m_sendFileTable, SWT.LEFT);
        fileNameColumn.setText("File");
        fileNameColumn.setToolTipText("Sort by File Name");
        fileNameColumn.setWidth(440);

        TableColumn sizeColumn = new TableColumn(this.m_sendFileTable, SWT.LEFT);
        sizeColumn.setText("Size");
        sizeColumn.setToolTipText("Sort by File Size");
        sizeColumn.setWidth(80);

        // insertion sort of the rows by the text of the clicked column
        Listener sortListener = new Listener()
        {
            @Override
            public void handleEvent(Event e)
            {
                TableItem[] items = m_sendFileTable.getItems();
                // Compares with the default locale's collation rules, not raw character codes.
                Collator collator = Collator.getInstance(Locale.getDefault());
                TableColumn column = (TableColumn) e.widget;
                // Column 0 is the file name; the size column is wired to SizeColumnSortListener
                // instead of this listener.
                int index = (column == fileNameColumn) ? 0 : 1;
                // Each row i is moved in front of the first earlier row that sorts after it; e.g.
                // b, c, a stays unchanged at i=1 and becomes a, b, c at i=2, when "a" goes in
                // front of "b" at j=0.
                for (int i = 1; i < items.length; i++)
                {
                    String value1 = items[i].getText(index);
                    for (int j = 0; j < i; j++)
                    {
                        String value2 = items[j].getText(index);
                        if (collator.compare(value1, value2) < 0)
                        {
                            // An SWT row cannot be moved, so its two texts and its numeric size
                            // are copied into a new row inserted at j, and the old row is
                            // disposed.
                            String[] values =
                            {
                                    items[i].getText(0), items[i].getText(1)
                            };
                            Long size = (Long) items[i].getData("NUMERIC_SIZE");
                            items[i].dispose();
                            TableItem item = new TableItem(m_sendFileTable, SWT.NONE, j);
                            item.setText(values);
                            // NUMERIC_SIZE moves with the row so that a later size sort still has
                            // the byte count.
                            item.setData("NUMERIC_SIZE", size);
                            // Disposing and inserting shift the row indices, so the array is
                            // re-read before the next i.
                            items = m_sendFileTable.getItems();
                            break;
                        }
                    }
                }
                // Only the sort indicator is set; the sort direction is never toggled.
                m_sendFileTable.setSortColumn(column);
            }
        };
        fileNameColumn.addListener(SWT.Selection, sortListener);
        // The size column is sorted by a listener that works from the table's rows.
        sizeColumn.addListener(SWT.Selection, new SizeColumnSortListener(this.m_sendFileTable));

        // Keeps the size column at its 80-pixel width and gives the rest to the name; e.g. a table
        // 600 wide gets a 520-wide name column.
        this.m_sendFileTable.addControlListener(new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                Table temp = (Table) e.widget;
                Rectangle bounds = temp.getBounds();
                fileNameColumn.setWidth(bounds.width - 80);
            }
        });

        // Refreshing on every paint keeps the header and the row's "(n)" in step after changes
        // that bypass the selection listener, such as adding, removing or sending files.
        this.m_sendFileTable.addPaintListener(new PaintListener()
        {
            @Override
            public void paintControl(PaintEvent e)
            {
                TableItem[] items = m_sendPartnerTable.getSelection();
                // Does nothing while no destination is selected, so the header keeps its last
                // text.
                if ((items != null) && (items.length > 0))
                {
                    int itemcount = m_sendFileTable.getItemCount();
                    if (itemcount == 1)
                    {
                        m_sendTableLabel.setText(itemcount + " File to Send to " + removeFileCount(items[0].getText()));
                    }
                    else
                    {
                        m_sendTableLabel.setText(itemcount + " Files to Send to " + removeFileCount(items[0].getText()));
                    }
                    items[0].setText(addFileCount(removeFileCount(items[0].getText()), itemcount));
                }
            }

        });

        GridData partnerLabelGridData = new GridData();
        // Fixes the width hint of the destination column, shared by its label and its table, at
        // 200 pixels.
        partnerLabelGridData.widthHint = 200;
        destinationLabel.setLayoutData(partnerLabelGridData);

        GridData partnerTableGridData = new GridData(GridData.FILL_VERTICAL);
        partnerTableGridData.widthHint = 200;
        this.m_sendPartnerTable.setLayoutData(partnerTableGridData);

        // The file label and the file table each span the remaining two grid columns and fill the
        // spare space.
        GridData fileLabelGridData = new GridData(GridData.FILL_HORIZONTAL);
        fileLabelGridData.horizontalSpan = 2;
        this.m_sendTableLabel.setLayoutData(fileLabelGridData);

        GridData fileTableGridData = new GridData(GridData.FILL_BOTH);
        fileTableGridData.horizontalSpan = 2;
        this.m_sendFileTable.setLayoutData(fileTableGridData);

        // Selects each row in turn to count its folder's files and append "(n)"; programmatic
        // setSelection fires no selection event, so no folders are created here, and a missing
        // folder counts 0. It ends with the last row selected and its files shown.
        for (int i = 0; i < m_sendPartnerTable.getItemCount(); i++)
        {
            // The text is read before the count is added, and it has no suffix yet, so
            // addFileCount receives the bare name.
            String orig = m_sendPartnerTable.getItem(i).getText();
            m_sendPartnerTable.setSelection(i);
            File targetDir = getPartnerTableSelectedDir();
            int filecount = redrawSendFileTable(targetDir);
            m_sendPartnerTable.getItem(i).setText(addFileCount(orig, filecount));
        }
    }

    /**
     * @param businesses
     *            the businesses to set
     */
    public void setBusinesses(ArrayList<String> businesses)
    {
        this.m_businesses = businesses;
    }

    /**
     * @param distLists
     *            the distribution lists to set
     */
    public void setDistributionLists(ArrayList<String> distLists)
    {
        this.m_distributionLists = distLists;
    }

    /**
     * @param dataDir
     *            the datafile directory to set
     */
    public void setDataDirectory(String dataDir)
    {
        this.m_dataDir = dataDir;
    }

    /**
     * Set the subdirectories based on the data directory. Sets toHub and dlToHub.
     */
    public void setDataSubDirs()
    {
        // Each subdirectory field is kept only if that directory exists; when m_dataDir is null or
        // not a directory, both fields keep their previous values.
        if (this.m_dataDir != null)
        {
            File dataDir = new File(this.m_dataDir);
            if (dataDir.isDirectory())
            {
                this.m_toHub = new File(dataDir, "tohub");
                if (!this.m_toHub.isDirectory())
                {
                    this.m_toHub = null;
                }
                this.m_dlToHub = new File(dataDir, "dltohub");
                if (!this.m_dlToHub.isDirectory())
                {
                    this.m_dlToHub = null;
                }
            }
        }
    }

    /**
     * Resolves the selected row to its folder, m_toHub/name for a partner and m_dlToHub/name for a
     * list. A row must be selected, since the first selection element is read without a length
     * check. If the parent field is null, File(null, name) is the bare name relative to the
     * working directory.
     */
    public File getPartnerTableSelectedDir()
    {
        TableItem[] tableItems = this.m_sendPartnerTable.getSelection();
        TableItem selectedItem = tableItems[0];
        File targetDir = null;
        if (selectedItem != null)
        {
            System.out.println(selectedItem.getData(RECORD_VALUE_LABEL) + ", " + selectedItem.getData(RECORD_TYPE_LABEL));
            String dirName = (String) selectedItem.getData(RECORD_VALUE_LABEL);
            File dataDir = new File(this.m_dataDir);
            Integer iRecordType = (Integer) selectedItem.getData(RECORD_TYPE_LABEL);
            // Compared with equals, because the stored value is an Integer object.
            if (iRecordType.equals(RECORD_TYPE_PARTNER))
            {
                targetDir = new File(this.m_toHub, dirName);
            }
            else
            {
                targetDir = new File(this.m_dlToHub, dirName);
            }
        }
        return targetDir;
    }

    /**
     * Writes the bare names of the checked rows, one per line, to a ".mfs" file the user picks;
     * the default location is the data directory's "dlmanifest" folder.
     */
    public void saveDistributionList()
    {
        TableItem[] items = this.m_sendPartnerTable.getItems();
        ArrayList<TableItem> checked = new ArrayList<TableItem>();

        for (int i = 0; i < items.length; i++)
        {
            if (items[i].getChecked())
            {
                checked.add(items[i]);
            }
        }
        // if nothing is checked, or just 1 item is checked, then display an error
        if (checked.size() < 2)
        {
            MessageBox messageBox = new MessageBox(this.getShell(), SWT.ICON_ERROR);
            messageBox.setText("Error");
            messageBox.setMessage("You must select at least 2 businesses to create a Distribution List");
            messageBox.open();
            return;
        }

        // Starts in "dlmanifest" and is updated after every dialog to the folder the user ended up
        // in.
        String filterPath = this.m_dataDir + File.separator + "dlmanifest";
        String fileName = null;
        boolean doneGettingName = false;
        // Loops until the user cancels, picks a name that does not exist yet, or agrees to
        // overwrite; answering No reopens the dialog.
        while (!doneGettingName)
        {
            FileDialog fileNameDialog = new FileDialog(this.getShell(), SWT.SAVE | SWT.SINGLE);
            fileNameDialog.setText("Save As");
            fileNameDialog.setFilterPath(filterPath);
            fileNameDialog.setFilterExtensions(new String[]
            {
                "*.mfs"
            });
            fileNameDialog.open();
            filterPath = fileNameDialog.getFilterPath();
            fileName = fileNameDialog.getFileName();

            // if null or empty string
            if ((fileName == null) || fileName.equals(""))
            {
                doneGettingName = true;
                break;
            }

            File file = new File(filterPath + File.separator + fileName);
            // if file already exists, get them confirmation before overwriting
            if (file.exists())
            {
                MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_WARNING | SWT.NO | SWT.YES);
                mb.setText("Warning");
                mb.setMessage(fileName + " already exists.  Do you want to overwrite it?");

                int selection = mb.open();
                // if yes, then proceed with saving file
                if (selection == SWT.YES)
                {
                    doneGettingName = true;
                }
            }
            else
            {
                doneGettingName = true; // file doesn't exists, so continue with save
            }
        }

        if ((fileName != null) && !fileName.equals(""))
        {
            String fullFileName = filterPath + File.separator + fileName;
            File dlFile = new File(fullFileName);
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(dlFile);
                for (int i = 0; i < checked.size(); i++)
                {
                    // Saves the RECORD_VALUE name, not the row text, so no "(n)" suffix is stored;
                    // getBytes uses the platform's default charset.
                    String line = checked.get(i).getData(RECORD_VALUE_LABEL) + "\n";
                    fos.write(line.getBytes());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.flush();
                        fos.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // Records the file name without its folder and marks the list as not dirty.
            this.m_strDLOpened = fileName;
            this.m_dirty = false;
        }
        else
        {
            System.out.println("no file name selected");
        }
    }

    /**
     * Open an existing distribution list and check all items in the list
     */
    public void openDistributionList()
    {
        FileDialog dlFileDialog = new FileDialog(this.getShell(), SWT.OPEN | SWT.SINGLE);
        dlFileDialog.setText("Open");
        dlFileDialog.setFilterPath(this.m_dataDir + File.separator + "dlmanifest");
        dlFileDialog.setFilterExtensions(new String[]
        {
            "*.mfs"
        });
        // Cancelling the dialog leaves the checks and the opened list as they were.
        if (dlFileDialog.open() == null)
        {
            return;
        }
        String strFilterPath = dlFileDialog.getFilterPath();
        String strFileName = dlFileDialog.getFileName();

        String fullFileName = strFilterPath + File.separator + strFileName;
        File dlFile = new File(fullFileName);

        // Used as a set of destination names; the Boolean value only marks presence.
        HashMap<String, Boolean> itemsToSelectMap = new HashMap<String, Boolean>();

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(dlFile));
            String line = br.readLine();

            // Reading stops at the first empty line as well as at the end of the file, so "A", "",
            // "B" yields only A.
            while ((line != null) && !line.equals(""))
            {
                itemsToSelectMap.put(line, new Boolean(true));
                line = br.readLine();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                    br = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        TableItem[] items = this.m_sendPartnerTable.getItems();
        for (int i = 0; i < items.length; i++)
        {
            TableItem item = items[i];
            // A row is matched on its destination name, without the "(n)" count. Matching rows are
            // checked and selected, and all others are unchecked and deselected.
            if (itemsToSelectMap.get(item.getData(RECORD_VALUE_LABEL)) != null)
            {
                item.setChecked(true);
                this.m_sendPartnerTable.select(i);
            }
            else
            {
                item.setChecked(false);
                this.m_sendPartnerTable.deselect(i);
            }
        }
        // Records the file name without its folder and marks the state as not dirty, even when the
        // file could not be read and every row was unchecked.
        this.m_strDLOpened = strFileName;
        this.m_dirty = false;
    }

    /**
     * Resets the panel's state: no selection, no checks, both tables enabled and the file table
     * emptied. Files on disk and the rows' "(n)" texts are left untouched.
     */
    protected void clear()
    {
        this.m_sendPartnerTable.deselectAll();
        for (int i = 0; i < this.m_sendPartnerTable.getItemCount(); i++)
        {
            TableItem temp = this.m_sendPartnerTable.getItem(i);
            temp.setChecked(false);
        }
        this.m_sendPartnerTable.setEnabled(true);
        this.m_sendFileTable.removeAll();
        this.m_sendFileTable.setEnabled(true);
    }

    /**
     * Rebuilds the file table from the regular files directly inside targetDir and returns how
     * many it listed, which callers show as the row's "(n)"; targetDir must not be null.
     */
    protected int redrawSendFileTable(File targetDir)
    {
        this.m_sendFileTable.removeAll();
        File[] traderDirFiles = targetDir.listFiles();
        int count = 0;
        // A directory that does not exist yet lists as null and counts as empty.
        for (int i = 0; (traderDirFiles != null) && (i < traderDirFiles.length); i++)
        {
            File temp = traderDirFiles[i];
            if (temp.isFile())
            {
                String strFileSize = null;
                long fileSize = temp.length();
                // Sizes use 1024-based steps with two decimal places: 1536 bytes gives 1.5 and
                // "1.50 KB", and 3 MiB gives "3.00 MB". The pattern has no required integer digit,
                // so 0 bytes formats as ".00 bytes".
                DecimalFormat format = new DecimalFormat("##,###.00");
                if (fileSize >= (1024 * 1024 * 1024))
                {
                    double reformatted = (double) fileSize / (1024 * 1024 * 1024);
                    strFileSize = format.format(reformatted) + " GB";
                }
                else if (fileSize >= (1024 * 1024))
                {
                    double reformatted = (double) fileSize / (1024 * 1024);
                    strFileSize = format.format(reformatted) + " MB";
                }
                else if (fileSize >= 1024)
                {
                    double reformatted = (double) fileSize / 1024;
                    strFileSize = format.format(reformatted) + " KB";
                }
                else
                {
                    strFileSize = format.format(fileSize) + " bytes";
                }
                TableItem item = new TableItem(this.m_sendFileTable, SWT.NONE);
                item.setText(new String[]
                {
                        temp.getName(), strFileSize
                });
                // The byte count is kept beside the text, because strings such as "1.50 KB" and
                // "900.00 bytes" do not sort by size.
                item.setData("NUMERIC_SIZE", new Long(fileSize));
                count++;
            }
        }
        return count;
    }

    /**
     * Rebuilds the destination rows from the current name lists the same way draw does, except
     * that partner rows get a SHOW_TIP of false. It ends with the last row selected and that row's
     * files listed.
     */
    public void redrawSendPartnerTable()
    {
        this.m_sendPartnerTable.removeAll();
        this.m_sendPartnerTable.deselectAll();

        // Reset because the rebuilt rows start without a selection.
        this.m_sendTableLabel.setText("Files to Send");

        final Image businessImage = new Image(this.getDisplay(), "../system/uiResources/recipient.png");
        final Image distListImage = new Image(this.getDisplay(), "../system/uiResources/group.png");

        if (this.m_businesses != null)
        {
            for (int i = 0; i < this.m_businesses.size(); i++)
            {
                TableItem tableItem = new TableItem(this.m_sendPartnerTable, SWT.LEFT);
                tableItem.setImage(businessImage);
                tableItem.setText(this.m_businesses.get(i));
                tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_PARTNER);
                tableItem.setData(RECORD_VALUE_LABEL, this.m_businesses.get(i));
                tableItem.setData("TIP_TEXT", this.m_businesses.get(i));
                tableItem.setData("SHOW_TIP", new Boolean(false));
            }
        }

        if (this.m_distributionLists != null)
        {
            for (int i = 0; i < this.m_distributionLists.size(); i++)
            {
                TableItem tableItem = new TableItem(this.m_sendPartnerTable, SWT.LEFT);
                tableItem.setImage(distListImage);
                tableItem.setText(this.m_distributionLists.get(i));
                tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_DISTRIBUTION);
                tableItem.setData(RECORD_VALUE_LABEL, this.m_distributionLists.get(i));
                tableItem.setData("TIP_TITLE", this.m_distributionLists.get(i));
                tableItem.setData("TIP_TEXT", getDLToolTipText(this.m_distributionLists.get(i)));
                tableItem.setData("SHOW_TIP", new Boolean(true));
            }
        }
        // Same counting pass as in draw: each row is selected in turn to list its folder and
        // append its "(n)".
        for (int i = 0; i < m_sendPartnerTable.getItemCount(); i++)
        {
            String orig = m_sendPartnerTable.getItem(i).getText();
            m_sendPartnerTable.setSelection(i);
            File targetDir = getPartnerTableSelectedDir();
            int filecount = redrawSendFileTable(targetDir);
            m_sendPartnerTable.getItem(i).setText(addFileCount(orig, filecount));
        }
    }

    /**
     * Returns the whole text of FileTransferGUI.dlManifests/<dlName>.mfs with each line ending in
     * "\n"; a missing file gives "", and a read error gives whatever was read before it.
     */
    protected String getDLToolTipText(String dlName)
    {
        String text = "";

        BufferedReader br = null;

        try
        {
            File temp = new File(FileTransferGUI.dlManifests, dlName + ".mfs");
            if (temp.exists() && temp.isFile())
            {
                br = new BufferedReader(new FileReader(temp));
                String line = br.readLine();
                while (line != null)
                {
                    text = text + line + "\n";
                    line = br.readLine();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                    br = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return text;
    }

    // returns if any item selected in the table
    public boolean isFileSelected()
    {
        TableItem[] tableItems = this.m_sendFileTable.getSelection();
        return (tableItems.length > 0);
    }

    // returns if any item selected in the table
    public boolean isPartnerSelected()
    {
        TableItem[] tableItems = this.m_sendPartnerTable.getSelection();
        return (tableItems.length > 0);
    }

    /**
     * Copy the selected files to the current target dir
     * 
     * @param strDirPath
     *            the directory the files are in
     * @param fileNames
     *            the list of file names to add
     */
    protected void addFiles(String strDirPath, String[] fileNames)
    {
        // Copies each named file into the selected destination's folder; names that are not
        // regular files are skipped. If the folder is not a directory, nothing is copied and the
        // table is not refreshed.
        File destDir = getPartnerTableSelectedDir();
        if ((destDir != null) && destDir.isDirectory())
        {
            for (int i = 0; i < fileNames.length; i++)
            {

                String path = strDirPath + File.separator + fileNames[i];

                File addedFile = new File(path);
                if (addedFile.isFile())
                {
                    // Keeps the source file's name; FileOutputStream truncates an existing file of
                    // that name, so it is overwritten.
                    File destFile = new File(destDir, addedFile.getName());
                    copyFile(addedFile, destFile);
                }
            }

            redrawSendFileTable(destDir);
        }
    }

    /**
     * Copies src to dest byte for byte; failures are reported in a message box rather than thrown,
     * so callers go on and refresh the table.
     */
    public void copyFile(File src, File dest)
    {
        FileInputStream from = null;
        FileOutputStream to = null;
        try
        {
            // Create input and output streams
            from = new FileInputStream(src);
            to = new FileOutputStream(dest);

            // Read 1024 bytes at a time and write them to the output stream
            byte[] buffer = new byte[1024];
            int bytesRead;

            // -1, the end of the file has been reached
            while ((bytesRead = from.read(buffer)) != -1)
            {
                // Write bytes from the buffer into output stream
                to.write(buffer, 0, bytesRead);
            }
        }
        catch (Exception e)
        {
            // A partly written copy is removed, so it is not sent, and the user is told.
            System.out.println("Error while copying file");
            // A non-null output stream means dest was already created or truncated, so the partial
            // copy is what gets deleted.
            if (to != null)
            {
                // closed first, as an open file cannot be deleted everywhere
                try
                {
                    to.close();
                }
                catch (IOException ce)
                {
                    // ignored
                }
                dest.delete();
            }
            MessageBox messageBox = new MessageBox(this.getShell(), SWT.ICON_ERROR);
            messageBox.setText("Copy Error");
            messageBox.setMessage("Unable to copy " + src + " to " + dest + ": " + e);
            messageBox.open();
        }
        finally
        {
            if (from != null)
            {
                try
                {
                    from.close(); // Make sure to close InputStream
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
            if (to != null)
            {
                try
                {
                    to.close(); // Make sure to close OutputStream
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    /**
     * Copies every regular file under srcDir, at any depth, straight into the destination folder,
     * so nested structure is flattened and later files overwrite earlier ones of the same name. It
     * returns false for a non-directory source or destination, and true otherwise, whatever the
     * nested calls returned.
     */
    protected boolean addDirectory(File srcDir)
    {
        if (!srcDir.isDirectory())
        {
            return false;
        }
        boolean success = false;
        File destDir = getPartnerTableSelectedDir();

        if ((destDir != null) && destDir.isDirectory())
        {
            File[] files = srcDir.listFiles();

            for (int i = 0; i < files.length; i++)
            {
                File src = files[i];
                if (src.isDirectory())
                {
                    // The nested call resolves the same selected destination and refreshes the
                    // table before this level finishes.
                    success = addDirectory(src);
                }
                else if (src.isFile())
                {
                    File f = new File(destDir, src.getName());
                    copyFile(src, f);
                }
            }
            redrawSendFileTable(destDir);
            success = true;
        }
        return success;
    }

    /**
     * Checks that at least one row is checked and that the file table, which lists the selected
     * destination's folder, is not empty; each failed check shows its own error and returns false.
     */
    protected boolean validateSend()
    {
        // make sure at least one trader is selected
        ArrayList<TableItem> checkedItems = new ArrayList<TableItem>();
        TableItem[] allItems = this.m_sendPartnerTable.getItems();
        for (int i = 0; i < allItems.length; i++)
        {
            TableItem item = allItems[i];
            if (item.getChecked())
            {
                checkedItems.add(item);
            }
        }

        if (checkedItems.size() == 0)
        {
            MessageBox messageBox = new MessageBox(this.getShell(), SWT.ICON_ERROR);
            messageBox.setText("Send Error");
            messageBox.setMessage("You must choose a trading partner.");
            messageBox.open();
            return false;
        }

        // make sure at least one file exists to be sent
        if (this.m_sendFileTable.getItemCount() == 0)
        {
            MessageBox messageBox = new MessageBox(this.getShell(), SWT.ICON_ERROR);
            messageBox.setText("Send Error");
            messageBox.setMessage("There are no files to send.");
            messageBox.open();
            return false;
        }

        return true;
    }

    /**
     * Returns the row text of each checked row with its "(n)" suffix removed; removeFileCount cuts
     * at the first "(", so "Acme (UK)(3)" yields "Acme ".
     */
    protected List getRecipientList()
    {
        ArrayList<String> recipients = new ArrayList<String>();

        TableItem[] businesses = this.m_sendPartnerTable.getItems();
        for (int i = 0; i < businesses.length; i++)
        {
            TableItem item = businesses[i];
            if (item.getChecked())
            {
                recipients.add(removeFileCount(item.getText()));
            }
        }

        return recipients;
    }

    /**
     * Sends the selected destination's folder, not the checked rows. The parent folder's name
     * decides the wording: "dltohub" means a distribution list, and anything else means a single
     * partner.
     */
    protected void sendFiles()
    {
        File targetDir = getPartnerTableSelectedDir();

        boolean isBroadcastSend = false;
        if (targetDir.getParentFile().getName().equalsIgnoreCase("dltohub"))
        {
            isBroadcastSend = true;
        }

        String message;
        if (isBroadcastSend)
        {
            // The backslashes are literal text in the message and do not depend on the platform's
            // separator.
            message = "Send all files in dir: '\\dltohub\\" + targetDir.getName()
                + "' to all receivers in distribution list: '" + targetDir.getName() + ".mfs'?";
        }
        else
        {
            message = "Send all files in dir: '\\tohub\\" + targetDir.getName() + "' to receiver: '" + targetDir.getName()
                + "'?";
        }
        MessageBox confirmationBox = new MessageBox(this.getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        confirmationBox.setText("Confirmation");
        confirmationBox.setMessage(message);
        if (confirmationBox.open() == SWT.CANCEL)
        {
            return;
        }

        // Copies the application's arguments and appends the folder name as the last one; e.g.
        // ["a", "b"] with folder "Acme" gives ["a", "b", "Acme"].
        this.m_args = this.m_app.getArgs();
        String[] singleTraderArgs = new String[this.m_args.length + 1];
        for (int i = 0; i < this.m_args.length; i++)
        {
            singleTraderArgs[i] = this.m_args[i];
        }
        singleTraderArgs[singleTraderArgs.length - 1] = targetDir.getName();

        SendProgressShell spShell = new SendProgressShell(this.getDisplay(), singleTraderArgs, null);
        spShell.open();

        // Re-reads the folder once open returns, showing whatever files remain there.
        redrawSendFileTable(targetDir);

    }

    /**
     * Opens an empty 800x600 window and runs the SWT event loop until it is closed; no
     * SendTableComposite is created in it.
     */
    public static void main(String[] args)
    {
        m_internal = true;
        Display display = new Display();
        Shell shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setSize(800, 600);
        shell.setLayout(new FillLayout(SWT.VERTICAL));
        shell.open();
        while (!shell.isDisposed())
        {
            // readAndDispatch returns false when no event is waiting, and the thread then sleeps
            // until the next one arrives.
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
        display.dispose();
    }

    /**
     * Appends the count in parentheses with no space: "Acme" with 3 gives "Acme(3)", and 0 gives
     * "Acme(0)"; a negative count returns the text unchanged.
     */
    private String addFileCount(String str, int count)
    {
        if (count < 0)
        {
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
     * Cuts the text at the first "(" so "Acme(3)" gives "Acme"; text with no parenthesis is
     * returned as is.
     */
    private String removeFileCount(String str)
    {
        int parIndex = str.indexOf("(");
        if (parIndex == -1)
        {
            return str;
        }
        return str.substring(0, parIndex);
    }
}
