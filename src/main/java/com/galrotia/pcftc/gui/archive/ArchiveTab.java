package com.galrotia.pcftc.gui.archive;

import com.galrotia.pcftc.gui.FileTransferGUI;
import com.galrotia.pcftc.gui.util.SizeColumnSortListener;
import com.galrotia.pcftc.gui.util.StreamUtil;
import com.galrotia.pcftc.gui.util.ToolTipHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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

/**
 * Tab listing trading partners and distribution lists on the left, and on the right the archived
 * files of the selected one. The files are read from rootDataDir/tohubarchive/<name> for partners
 * or rootDataDir/dltohubarchive/<name> for lists. setRootDir, setBusinesses and
 * setDistributionLists must be called before draw(), which reads them.
 */
public class ArchiveTab extends Composite {

   //===========================================================================

   // Key for the record type in the partner table item data
   private static final String RECORD_TYPE_LABEL = "RECORD_TYPE";

   // Values for the RECORD_TYPE label in the data
   private static final Integer RECORD_TYPE_PARTNER = new Integer(0);

   /**
    * Any record type other than RECORD_TYPE_PARTNER is read from the dltohubarchive directory.
    */
   private static final Integer RECORD_TYPE_DISTRIBUTION = new Integer(1);

   // Key for the record value,
   // which holds the name of the business or DL distribution name
   private static final String RECORD_VALUE_LABEL = "RECORD_VALUE";

   //=========================================================================

   TabFolder m_tabFolder = null;

   // Refernce to the root data directory
   private String m_rootDataDir;

   /**
    * The lists are stored as given by the setters and read each time the partner table is loaded.
    */
   private ArrayList<String> m_businesses;
   private ArrayList<String> m_distributionLists;

   private Label m_archiveTableLabel;
   private Table m_partnerTable;
   private Table m_archiveTable;

   //=========================================================================

   public ArchiveTab (TabFolder tabFolder)
   {
      super(tabFolder, SWT.NONE);

      m_tabFolder = tabFolder;
   }

   /**
    * Specifies the root data directory
    * 
    * @param rootDataDir
    */
   public void setRootDir (String rootDataDir)
   {
      m_rootDataDir = rootDataDir;
   }

   /**
    * Specifies the business names that we do business with
    * 
    * @param businesses
    */
   public void setBusinesses (ArrayList<String> businesses)
   {
      m_businesses = businesses;
   }

   /**
    * Specifies the distribution list names that we have created
    * 
    * @param distributionLists
    */
   public void setDistributionLists (ArrayList<String> distributionLists)
   {
      m_distributionLists = distributionLists;
   }

   /**
    * Partner rows carry a "(n)" file count suffix. It is stripped with removeFileCount before the
    * text is used as a directory name, and reappended with addFileCount.
    */
   public void draw ()
   {
      this.setLayout(new FormLayout());

      // Create the composite which will hold the tables
      Composite tableComposite = new Composite(this, SWT.NONE);
      GridLayout gridLayout = new GridLayout();
      gridLayout.numColumns = 2;
      tableComposite.setLayout(gridLayout);

      // Add the partner table label to the layout
      Label partnerTableLabel = new Label(tableComposite, SWT.LEFT);
      partnerTableLabel.setText("Trading Partners");
      partnerTableLabel.setToolTipText("Choose a trading partner to see the files received");

      // Set the partner label width
      GridData partnerTableLabelGD = new GridData();
      partnerTableLabelGD.widthHint = 200;
      partnerTableLabel.setLayoutData(partnerTableLabelGD);

      // Add a label for the right table, which will include information about the selected partner
      m_archiveTableLabel = new Label(tableComposite, SWT.LEFT);
      int itemcount = 0;
      // On the first draw the archive table does not exist yet, so the label starts at 0.
      if (m_archiveTable != null)
      {
         itemcount = m_archiveTable.getItemCount();
      }
      if (itemcount == 1)
      {
         m_archiveTableLabel.setText(itemcount + " Archived Files");
      }
      else
      {
         m_archiveTableLabel.setText(itemcount + " Archived files");
      }
      GridData labelGD = new GridData(GridData.FILL_HORIZONTAL);
      m_archiveTableLabel.setLayoutData(labelGD);

      // Create the partner table and add it to the layout
      m_partnerTable = new Table(tableComposite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
      m_partnerTable.setHeaderVisible(false);
      m_partnerTable.setLinesVisible(false);
      GridData partnerTableGD = new GridData(GridData.FILL_VERTICAL);
      partnerTableGD.widthHint = 200;
      m_partnerTable.setLayoutData(partnerTableGD);
      m_partnerTable.addSelectionListener(new SelectionAdapter() {

         public void widgetSelected (SelectionEvent e)
         {
            // Check to see what type of record has been selected
            TableItem[] selected = m_partnerTable.getSelection();
            TableItem item = selected[0];
            String strBusiness = (String) item.getData("BUSN_NAME");
            // This refills the right table from disk for the selected row and returns the number
            // of files listed.
            int itemcount = loadArchiveTable();

            // Update the file label
            m_archiveTableLabel.setText(m_archiveTable.getItemCount() + " Files sent to " + strBusiness);

            // Update the file count on the trading partner table
            item.setText(addFileCount(removeFileCount(item.getText()), itemcount));
         }
      });
      // Add the tooltips
      ToolTipHandler handler = new ToolTipHandler(this.getShell());
      handler.activateHoverHelp(m_partnerTable);

      // Add the archive table to the layout
      m_archiveTable = new Table(tableComposite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
      m_archiveTable.setHeaderVisible(true);
      m_archiveTable.setLinesVisible(true);
      // After move or delete reload the table, this keeps the count label and the selected
      // partner's "(n)" suffix in step with the rows shown.
      m_archiveTable.addPaintListener(new PaintListener() {

         public void paintControl (PaintEvent e)
         {
            // Correctly display the count label
            int itemcount = m_archiveTable.getItemCount();
            if (itemcount == 1)
            {
               m_archiveTableLabel.setText(itemcount + " Archived File");
            }
            else
            {
               m_archiveTableLabel.setText(itemcount + " Archived Files");
            }

            // Update the file count on the trading partner table
            TableItem[] partner = m_partnerTable.getSelection();
            if (partner != null && partner.length > 0)
            {
               partner[0].setText(addFileCount(removeFileCount(partner[0].getText()), itemcount));
            }
         }
      });
      // Each time the tab is shown, each partner is selected in turn and its directory is relisted
      // to refresh all counts. The original selection is then restored and its files are reloaded.
      // That costs one directory listing per partner row each time.
      addListener(SWT.Show, new Listener() {

         public void handleEvent (Event e)
         {
            TableItem[] selected = m_partnerTable.getSelection();
            // Nothing to refresh without a selected partner
            if (selected.length == 0)
            {
               return;
            }
            TableItem item = selected[0];
            String strBusiness = (String) item.getData("BUSN_NAME");

            // Get the number of files in each folder
            for (int i = 0; i < m_partnerTable.getItemCount(); i++)
            {
               String orig = removeFileCount(m_partnerTable.getItem(i).getText());
               // loadArchiveTable reads the current selection, so the row must be selected before
               // it is called.
               m_partnerTable.setSelection(i);
               int filecount = loadArchiveTable();
               m_partnerTable.getItem(i).setText(addFileCount(orig, filecount));
            }

            // If there is at least one row in the table, select the current
            if (m_partnerTable.getItemCount() > -1)
            {
               m_partnerTable.setSelection(item);
            }
            int itemcount = loadArchiveTable();
            // Update the file label
            m_archiveTableLabel.setText(m_archiveTable.getItemCount() + " Files sent to " + strBusiness);

            // Update the file count on the trading partner table
            item.setText(addFileCount(removeFileCount(item.getText()), itemcount));
         }
      });

      // Create the table columns
      final TableColumn name = new TableColumn(m_archiveTable, SWT.LEFT);
      name.setText("File");
      name.setWidth(200);
      final TableColumn size = new TableColumn(m_archiveTable, SWT.LEFT);
      size.setText("Size");
      size.setWidth(100);
      final TableColumn date = new TableColumn(m_archiveTable, SWT.LEFT);
      date.setText("Sent");
      date.setWidth(95);

      // Add sorting to the colums
      Listener sortListener = new Listener() {

         // This is an ascending insertion sort on the clicked column's text, using the
         // default-locale Collator (the Sent column on its stored time). A row that sorts before
         // an earlier one is disposed and recreated at that earlier index. For example, with names
         // "b","a", "a" is reinserted at 0. No sort direction is set, so every click sorts
         // ascending.
         public void handleEvent (Event e)
         {
            TableItem[] items = m_archiveTable.getItems();
            Collator collator = Collator.getInstance(Locale.getDefault());
            TableColumn column = (TableColumn)e.widget;
            // Index 0 is the File column, which is also the default for any other column.
            int index = 0;
            if (column == size)
            {
               index = 1;
            }
            else if (column == date)
            {
               index = 2;
            }
            for (int i = 1; i < items.length; i++)
            {
               String value1 = items[i].getText(index);
               for (int j = 0; j < i; j++)
               {
                  String value2 = items[j].getText(index);
                  if ((column == date) ? ((Long) items[i].getData("NUMERIC_DATE") < (Long) items[j].getData("NUMERIC_DATE"))
                     : (collator.compare(value1, value2) < 0))
                  {
                     String[] values = {items[i].getText(0), items[i].getText(1), items[i].getText(2)};
                     // NUMERIC_SIZE and NUMERIC_DATE are carried over so the recreated row keeps the
                     // raw byte count and time set in loadArchiveTable.
                     Long numericSize = (Long) items[i].getData("NUMERIC_SIZE");
                     Long time = (Long) items[i].getData("NUMERIC_DATE");
                     items[i].dispose();
                     TableItem item = new TableItem(m_archiveTable, SWT.NONE, j);
                     item.setText(values);
                     item.setData("NUMERIC_SIZE", numericSize);
                     item.setData("NUMERIC_DATE", time);

                     // Disposing and inserting shifts the rows, so the array is refetched before
                     // moving to the next i.
                     items = m_archiveTable.getItems();
                     break;
                  }
               }
            }
            m_archiveTable.setSortColumn(column);
         }
      }; // end of sortListener

      name.addListener(SWT.Selection, sortListener);
      // Size text mixes units ("900.00 KB", "1.50 MB"), so collating it would not order rows by
      // magnitude. This column gets its own listener instead.
      size.addListener(SWT.Selection, new SizeColumnSortListener(m_archiveTable));
      date.addListener(SWT.Selection, sortListener);

      // Load the partner table data
      loadPartnerTable();

      // Set the table data
      GridData tableGD = new GridData(
         GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
      m_archiveTable.setLayoutData(tableGD);

      // Position the main table composite
      FormData tableFormData = new FormData();
      tableFormData.top = new FormAttachment(0, 10);
      tableFormData.left = new FormAttachment(0, 10);
      tableFormData.right = new FormAttachment(100, -10);
      // A 10 px margin on three sides, with 30 px left at the bottom for the button row.
      tableFormData.bottom = new FormAttachment(100, -30);
      tableComposite.setLayoutData(tableFormData);

      // Create the button composite and add it to the dialog
      Composite buttonComposite = new Composite(this, SWT.NONE);
      buttonComposite.setLayout(new FormLayout());

      // Create the select all button and add it to the composite
      Button selectAllButton = new Button(buttonComposite, SWT.PUSH);
      selectAllButton.setText("Select All");
      selectAllButton.setSize(100, 20);
      selectAllButton.setToolTipText("Click to select all files");
      selectAllButton.addSelectionListener(new SelectionAdapter() {

         public void widgetSelected (SelectionEvent e)
         {
            m_archiveTable.selectAll();
         }
      });
      FormData selectAllFD = new FormData();
      selectAllFD.top = new FormAttachment(tableComposite, 0);
      // The three buttons sit in 100 px slots measured from the right edge: 300–200, 200–100 and
      // 100–0.
      selectAllFD.left = new FormAttachment(100, -300);
      selectAllFD.right = new FormAttachment(100, -200);
      selectAllFD.bottom = new FormAttachment(100, -10);
      selectAllButton.setLayoutData(selectAllFD);

      // Create the move button and add it to the composite
      Button moveButton = new Button(buttonComposite, SWT.PUSH);
      moveButton.setText("Move");
      moveButton.setSize(100, 20);
      moveButton.setToolTipText("Click to move selected files");
      moveButton.addSelectionListener(new SelectionAdapter() {

         public void widgetSelected (SelectionEvent e)
         {
            // Check if the user has selected a file before allowing them to open the move dialog
            if (m_archiveTable.getSelectionCount() == 0)
            {
               MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
               messageBox.setText("Move Error");
               messageBox.setMessage("You must select a file.");
               messageBox.open();
               return;
            }

            // Open a directory selection dialog, and move selected files
            DirectoryDialog moveDialog = new DirectoryDialog(getShell(), SWT.SAVE);
            moveDialog.setText("Move location");
            String location = moveDialog.open();
            // location is null when the dialog is cancelled, so nothing is moved.
            if (location != null)
            {
               moveSelectedFiles(location);
            }
         }
      });
      FormData moveFD = new FormData();
      moveFD.top = new FormAttachment(tableComposite, 0);
      moveFD.left = new FormAttachment(100, -200);
      moveFD.right = new FormAttachment(100, -100);
      moveFD.bottom = new FormAttachment(100, -10);
      moveButton.setLayoutData(moveFD);

      // Create the delete button and add it to the composite
      Button deleteButton = new Button(buttonComposite, SWT.PUSH);
      deleteButton.setText("Delete");
      deleteButton.setSize(100, 20);
      deleteButton.setToolTipText("Click to delete selected files");
      deleteButton.addSelectionListener(new SelectionAdapter() {

         public void widgetSelected (SelectionEvent e)
         {
            // Check if the user has selected a file before deleting
            if (m_archiveTable.getSelectionCount() == 0)
            {
               MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_ERROR);
               messageBox.setText("Delete Error");
               messageBox.setMessage("You must select a file.");
               messageBox.open();
               return;
            }
            deleteSelectedFiles();
         }
      });
      FormData deleteButtonFD = new FormData();
      deleteButtonFD.top = new FormAttachment(tableComposite, 0);
      deleteButtonFD.left = new FormAttachment(100, -100);
      deleteButtonFD.right = new FormAttachment(100, 0);
      deleteButtonFD.bottom = new FormAttachment(100, -10);
      deleteButton.setLayoutData(deleteButtonFD);

      // Position the button composite
      FormData buttonFD = new FormData();
      buttonFD.top = new FormAttachment(tableComposite, 0);
      buttonFD.left = new FormAttachment(0, 10);
      buttonFD.right = new FormAttachment(100, -10);
      buttonFD.bottom = new FormAttachment(100, 0);
      buttonComposite.setLayoutData(buttonFD);

      // Get the number of files in each folder
      for (int i = 0; i < m_partnerTable.getItemCount(); i++)
      {
         // Load the table and return the number of records
         String orig = removeFileCount(m_partnerTable.getItem(i).getText());
         m_partnerTable.setSelection(i);
         int filecount = loadArchiveTable();
         m_partnerTable.getItem(i).setText(addFileCount(orig, filecount));
      }

      // If there is at least one row in the table, select the first
      if (m_partnerTable.getItemCount() > -1)
      {
         // The loop above leaves the last row selected; this moves the selection back to the
         // first.
         m_partnerTable.select(0);
      }
   }

   /**
    * Rebuilds the partner rows from the current lists, for example after setBusinesses or
    * setDistributionLists, and recounts every row.
    */
   public void refreshPartnerTable ()
   {
      // Clear the partner table
      m_partnerTable.removeAll();

      // Load the partner table data
      loadPartnerTable();

      // Reset the count label
      m_archiveTableLabel.setText("Received Files");

      // Get the number of files in each folder
      for (int i = 0; i < m_partnerTable.getItemCount(); i++)
      {
         // Load the table and return the number of records
         String orig = removeFileCount(m_partnerTable.getItem(i).getText());
         m_partnerTable.select(i);
         int filecount = loadArchiveTable();
         m_partnerTable.getItem(i).setText(addFileCount(orig, filecount));
      }

      // If there is at least one row in the table, select the first and show its files, not
      // those of the last row counted
      if (m_partnerTable.getItemCount() > 0)
      {
         m_partnerTable.setSelection(0);
         loadArchiveTable();
      }
   }

   protected void loadPartnerTable ()
   {
      // Clear the partner table
      m_partnerTable.removeAll();

      // These icon paths are relative to the working directory. New images are created on every
      // load.
      Image businessImage = new Image(getDisplay(), "../system/uiResources/recipient.png");
      Image distListImage = new Image(getDisplay(), "../system/uiResources/group.png");

      // Add the buisness names to the table
      if (m_businesses != null)
      {
         for (int i = 0; i < m_businesses.size(); i++)
         {
            TableItem tableItem = new TableItem(m_partnerTable, SWT.LEFT);
            tableItem.setImage(businessImage);
            tableItem.setText(m_businesses.get(i));
            // RECORD_TYPE picks the archive directory, and BUSN_NAME is the name shown in the
            // "Files sent to" label. The TIP_ and SHOW_TIP keys are for the hover help activated
            // on this table.
            tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_PARTNER);
            tableItem.setData(RECORD_VALUE_LABEL, m_businesses.get(i));
            tableItem.setData("TIP_TEXT", m_businesses.get(i));
            tableItem.setData("SHOW_TIP", new Boolean(false));
            tableItem.setData("BUSN_NAME", m_businesses.get(i));
         }
      }

      // Add the distribution lsit names to the table
      if (m_distributionLists != null)
      {
         for (int i = 0; i < m_distributionLists.size(); i++)
         {
            TableItem tableItem = new TableItem(m_partnerTable, SWT.LEFT);
            tableItem.setImage(distListImage);
            tableItem.setText(m_distributionLists.get(i));
            tableItem.setData(RECORD_TYPE_LABEL, RECORD_TYPE_DISTRIBUTION);
            tableItem.setData(RECORD_VALUE_LABEL, m_distributionLists.get(i));
            tableItem.setData("TIP_TITLE", m_distributionLists.get(i));

            // Read the manifest and get the members of the distribution list
            tableItem.setData("TIP_TEXT", getDLToolTipText(m_distributionLists.get(i)));
            // Unlike partners, distribution list rows show a tooltip listing the manifest members.
            tableItem.setData("SHOW_TIP", new Boolean(true));
            tableItem.setData("BUSN_NAME", m_distributionLists.get(i));
         }
      }
   }

   protected int loadArchiveTable ()
   {
      // Clear the archive table
      m_archiveTable.removeAll();

      // Determine which data directory we need to get the folder of
      TableItem[] partners = m_partnerTable.getSelection();
      // A partner row must be selected; with no selection, partners[0] throws.
      String partner = removeFileCount(partners[0].getText());
      Integer iRecordType = (Integer) partners[0].getData(RECORD_TYPE_LABEL);

      int count = 0;
      String typeDir;

      // Use the tohubarchive directory for partners and use
      // dltohubarchive for distribution lists
      if (iRecordType.equals(RECORD_TYPE_PARTNER))
      {
         typeDir = "tohubarchive";
      }
      else
      {
         typeDir = "dltohubarchive";
      }

      // Determine the es business directory for the given partner to archive from
      String strToHubDir = m_rootDataDir + File.separator + typeDir;
      String strBusInboxDir = strToHubDir + File.separator + partner;
      File tempDir = new File(strBusInboxDir);
      // A missing directory leaves the table empty and counts as 0 files.
      if (!tempDir.exists())
      {
         System.out.println("File [" + strBusInboxDir + "] does not exist");
      }
      else
      {
         // Loop through all the files in the directory
         File[] files = tempDir.listFiles();
         // Only regular files are listed and counted; subdirectories are skipped.
         for (int j = 0; j < files.length; j++)
         {
            File file = files[j];
            if (file.isFile())
            {
               TableItem item = new TableItem(m_archiveTable, SWT.NONE);
               Date lastModified = new Date(files[j].lastModified());

               // Format the file size
               long fileSize = files[j].length();
               // The raw byte count is kept because the displayed text is rounded and unit-scaled.
               item.setData("NUMERIC_SIZE", new Long(fileSize));
               item.setData("NUMERIC_DATE", new Long(files[j].lastModified()));
               String strFileSize = null;
               // Thresholds are binary: 2^30, 2^20 and 2^10 bytes. For example, 1536 bytes shows
               // as "1.50 KB" and 5,000,000 as "4.77 MB". With only # before the point, values
               // below 1 show as ".50" with no leading zero.
               DecimalFormat format = new DecimalFormat("##,###.00");
               if (fileSize >= 1073741824L)
               {
                  double reformatted = fileSize / 1073741824.0;
                  strFileSize = format.format(reformatted) + " GB";
               }
               else if (fileSize >= 1048576)
               {
                  double reformatted = fileSize / 1048576.0;
                  strFileSize = format.format(reformatted) + " MB";
               }
               else if (fileSize >= 1024)
               {
                  double reformatted = fileSize / 1024.0;
                  strFileSize = format.format(reformatted) + " KB";
               }
               else
               {
                  strFileSize = format.format(fileSize) + " bytes";
               }
               // The Sent column uses Date.toString(), in the default time zone.
               item.setText(new String[] {files[j].getName(), strFileSize, lastModified.toString()});
               count++;
            }
         }
      }
      return count;
   }

   protected void moveSelectedFiles (String strLocation)
   {
      // Get an array of the selected files
      ArrayList<File> files = getSelectedFiles();
      // The table is then reloaded from disk, so the rows show whatever remains in the source
      // directory after the copy.
      StreamUtil.copyFiles(getShell(), new File(strLocation), files, true);

      // Reload the table
      loadArchiveTable();
   }

   protected void deleteSelectedFiles ()
   {
      // Get an array of the selected files
      ArrayList<File> files = getSelectedFiles();

      // Delete each of the selected files
      for (int i = 0; i < files.size(); i++)
      {
         File temp = files.get(i);
         // The result of delete() is not checked. A file that was not removed reappears when the
         // table reloads.
         temp.delete();
      }

      // Reload the table
      loadArchiveTable();
   }

   /**
    * The directory is built the same way as in loadArchiveTable; both must agree, or the selected
    * names map to other paths.
    */
   protected ArrayList<File> getSelectedFiles ()
   {
      // Create our return value
      ArrayList<File> files = new ArrayList<File>();

      // Determine which data directory we need to get the folder of
      TableItem[] partners = m_partnerTable.getSelection();
      String strSubDir = removeFileCount(partners[0].getText());
      Integer iRecordType = (Integer) partners[0].getData(RECORD_TYPE_LABEL);
      String typeDir;
      if (iRecordType.equals(RECORD_TYPE_PARTNER))
      {
         typeDir = "tohubarchive";
      }
      else
      {
         typeDir = "dltohubarchive";
      }

      // Build the directory
      String strRootBusinessDir = m_rootDataDir + File.separator + typeDir + File.separator + strSubDir;
      File rootSourceDir = new File(strRootBusinessDir);

      // Get the selected files and convert them to file objects
      TableItem[] selectedFiles = m_archiveTable.getSelection();
      for (int i = 0; i < selectedFiles.length; i++)
      {
         // getText() returns column 0, the file name.
         String strFileName = selectedFiles[i].getText();
         File temp = new File(rootSourceDir, strFileName);
         files.add(temp);
      }
      return files;
   }

   /**
    * Returns the contents of <dlName>.mfs in FileTransferGUI.dlManifests, one line per member,
    * each ending in "\n". It returns "" when the file is absent, and whatever was read so far if
    * reading fails.
    */
   protected String getDLToolTipText (String dlName)
   {
      String text = "";
      BufferedReader br = null;
      try
      {
         File temp = new File(FileTransferGUI.dlManifests, dlName + ".mfs");
         if (temp.exists() && temp.isFile())
         {
            String line;
            br = new BufferedReader(new FileReader(temp));
            line = br.readLine();
            while (line != null)
            {
               text += line + "\n";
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
         try
         {
            if (br != null)
            {
               br.close();
               br = null;
            }
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      return text;
   }

   /**
    * A negative count leaves the text untouched. For example, "Acme" with 3 becomes "Acme(3)",
    * with no space.
    */
   private String addFileCount (String str, int count)
   {
      if (count < 0)
         return str;
      StringBuilder sb = new StringBuilder();
      sb.append(str);
      sb.append("(");
      sb.append(count);
      sb.append(")");
      return sb.toString();
   }

   /**
    * Everything from the first "(" on is dropped, so "Acme(3)" becomes "Acme". A name that itself
    * contains "(" loses that part too.
    */
   private String removeFileCount (String str)
   {
      int parIndex = str.indexOf("(");
      if (parIndex == -1)
         return str;
      return str.substring(0, parIndex);
   }
}
