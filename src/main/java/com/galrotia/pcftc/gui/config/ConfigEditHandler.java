/*
 * Lets the user edit configuration values in place in column 1 of an SWT tree, through one shared
 * TreeEditor that holds at most one live editor control. A mouse click or the Return key opens a
 * control for the selected leaf row, chosen by the Class stored under the row's "editor" data: a
 * text field, a spinner, a read-only combo or a masked password field. Each edit is mirrored into
 * the row's cell text and into a Properties map, keyed by the row's "fieldKey" data, which callers
 * read back through getConfig(). Rows may also get a hidden "..." browse button that opens a file
 * or directory dialog. The state manager decides when those buttons are shown. initialize() must
 * run before any cell can be edited, and setStateManager() must run before tree expand and
 * collapse events are handled.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.gui.util.TreeViewerRowStateManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Utility class needed to handle cell editing of the current
 * configuration
 */
public class ConfigEditHandler
{
   protected Tree m_tree = null;
   /**
    * Holds only the values the user has touched, keyed by fieldKey; it starts empty, and a later
    * edit of the same key overwrites the earlier value.
    */
   protected Properties m_config = new Properties();
   /**
    * Shared by every editing path; each path disposes the current control before creating a new
    * one, so only one control is open at a time.
    */
   final TreeEditor editor;
   /**
    * Parallel to m_buttons: the button at index i belongs to the row at index i, and
    * toggleButtons() depends on that pairing.
    */
   protected ArrayList<TreeItem> m_buttonItems = new ArrayList<TreeItem>();
   protected ArrayList<Button> m_buttons = new ArrayList<Button>();
   protected TreeColumn m_buttonColumn = null;
   /**
    * Null until setStateManager() is called; handleTreeExpand and handleTreeCollapse use it
    * without a null check.
    */
   protected TreeViewerRowStateManager m_stateManager;

   /**
    * Only binds the editor to the tree; no listeners exist until initialize() and
    * setStateManager() are called.
    */
   public ConfigEditHandler(Tree tree)
   {
      m_tree = tree;
      editor = new TreeEditor(m_tree);
   }

   /**
    * Each call adds one more tree listener, so calling it twice makes every expand and collapse
    * event reach the state manager twice.
    */
   public void setStateManager(TreeViewerRowStateManager stateManager)
   {
      m_stateManager = stateManager;
      m_tree.addTreeListener(new TreeAdapter()
      {
         public void treeExpanded(TreeEvent e)
         {
            handleTreeExpand(e);
         }

         public void treeCollapsed(TreeEvent e)
         {
            handleTreeCollapse(e);
         }
      });
   }

   /**
    * Column 1 is the value column; grabHorizontal makes the control fill the cell's width, and
    * editCell later lowers minimumWidth to 10 for every control it opens.
    */
   public void initialize()
   {
      editor.horizontalAlignment = SWT.RIGHT;
      editor.setColumn(1);
      editor.grabHorizontal = true;
      editor.minimumWidth = 50;

      // Opens an editor on the row under the current selection with a single click, instead of
      // waiting for a double click.
      m_tree.addMouseListener(new MouseAdapter()
      {
    	  //We want to be able to edit a cell in the 2nd column of a list with just a click,
    	  //like we do with a table
          public void mouseUp(MouseEvent e)
          {
             // Clean up any previous editor control
        	  Control oldEditor = editor.getEditor();
        	  if(oldEditor != null)
        	  {
        		  oldEditor.dispose();
        	  }  

        	  // We proceed without check for item. The integrity check is done in editCell()
              editCell();
          }
      });

      m_tree.addTraverseListener(new TraverseListener()
      {
          //Used to be able to cycle through the list of editable entries
          //Also used to escape KEY_ENTER to save entries changed
          public void keyTraversed(TraverseEvent e)
          {
             int detail = e.detail;
             // Return commits the open control's value, closes the control and then tries to
             // reopen an editor on the selected row.
             if(detail == SWT.TRAVERSE_RETURN)
             {
                // Identify the selected row
                final TreeItem[] selection = m_tree.getSelection();
                // Clean up any previous editor control
           	    Control oldEditor = editor.getEditor();
                
                // The control can already be disposed, for example by a click, while the
                // TreeEditor still holds a reference to it; reading text from a disposed control
                // would throw.
                if(oldEditor != null && !oldEditor.isDisposed())
                {
                   final TreeItem item = editor.getItem();
                   Class controlClass = (Class)item.getData("editor");
                   // Password rows commit the typed plain text and keep it under the row's
                   // "password" data, while the cell only shows eight asterisks; a blank entry
                   // stores an empty string and a blank cell.
                   if(controlClass != null && controlClass.getName().equals(PasswordControl.class.getName()))
                   {
                      Text text = (Text) oldEditor;
                      final String fieldKey = (String)item.getData("fieldKey");
                      if(fieldKey != null) {
                         setConfigValue(fieldKey,text.getText());
                      }

                      //always display text as encrypted, and only store if password is not blank
                      if(!text.getText().equals(""))
                      {
                    	 //still, display value is ********
                    	 editor.getItem().setData("password",text.getText());
                    	 editor.getItem().setText(1, "********");
                      }
                      else
                      {
                         if(fieldKey != null) {
                            setConfigValue(fieldKey,"");
                         }
                         editor.getItem().setText(1, "");
                      }
                   }
                   else
                   {
                         // Other rows commit the cell text, which the modify listeners have kept
                         // equal to the control's value on every change.
                         final String fieldKey = (String)item.getData("fieldKey");
                         if(fieldKey != null) {
                            setConfigValue(fieldKey,item.getText(1));
                         }
                   }

                   // Disposed only after its text has been read, because a disposed control cannot
                   // be queried.
                   oldEditor.dispose();
                }
                // Opens nothing if no row is selected; because editCell ends by clearing the
                // selection, this usually needs a fresh selection first.
                editCell();
             }
             else if(detail == SWT.TRAVERSE_TAB_NEXT) 
             {
                // Cancelling the default traversal keeps focus in the tree, so Tab moves the row
                // selection instead of leaving the widget.
                e.doit = false;

                // With no selection, the step starts from the top item, so the first Tab after an
                // edit lands on the row after the top one.
                TreeItem node = m_tree.getTopItem();
                TreeItem[] selections = m_tree.getSelection();
                if(selections.length > 0)
                {
                   node = selections[0];
                }

                // Wraps to the top item when the selected row is the last visible one.
                TreeItem nextNode = getNextVisibleItem(m_tree,node,false);
                if ( nextNode == null )
                   nextNode = m_tree.getTopItem();
                // Tab only selects the row; the open control is disposed without an explicit
                // commit, relying on values already written by its modify listener.
                m_tree.setSelection(nextNode);

                   // Clean up any previous editor control
        		   Control oldEditor = editor.getEditor();
                   
                   if(oldEditor != null)
                   {
                      oldEditor.dispose();
                   }
             }
          }
      });
   }

   protected void setConfigValue(String key, String value)
   {
      m_config.setProperty(key,value);
   }

   /**
    * Finds the row after item in depth-first order among expanded rows. Example: A is expanded
    * with children A1 and A2, followed by B. From A the result is A1, from A1 it is A2, and from
    * A2 (a last sibling) it climbs to A with ignoreChildren true and returns B. From B it returns
    * null.
    */
   private TreeItem getNextVisibleItem(Tree tree, TreeItem item, boolean ignoreChildren)
   {
      TreeItem parent = item.getParentItem();
      TreeItem[] items = parent != null ? parent.getItems() : tree.getItems();
      if ( items != null )
      {
         for(int i=0; i<items.length; i++)
         {
            if ( items[i] == item )
            {
               //got match, return next sibling
               if ( !ignoreChildren && items[i].getExpanded() )
               {
                  // On an expanded match, the first child is the next visible row.
                  items = items[i].getItems();
                  if ( items != null && items.length > 0 )
                  {
                     return items[0];
                  }
               }

               if ( i+1<items.length )
               {
                  return items[i+1];
               }

               // Stops scanning once the match is found, so control falls to the climb to the
               // parent.
               break;
            }
         }

         //not found or last sibling found
         if ( parent != null )
            return getNextVisibleItem(tree,parent,true);
      }

      // Reached when item is the last row at the top level; the Tab handler then wraps to the top
      // item.
      return null;
   }

   /**
    * Make the editor control visible over the value cell
    * of the selected row
    */
   private void editCell()
   {
      // Clean up any previous editor control
	  Control oldEditor = editor.getEditor();
      if (oldEditor != null)
    	  oldEditor.dispose();

      // Identify the selected row
      TreeItem[] selected = m_tree.getSelection();
      TreeItem item = null;
      if ( selected.length > 0 ) {
          item = selected[0];
      }

      // With nothing selected there is no row to edit.
      if ( item == null ) {
          return;
      }

      // Only leaf rows are editable; rows with children act as groups and never get a control.
      if ( item.getItemCount() != 0 ) {
    	  //not ready to edit non-leaf entry, bail
    	  return;
      }

      editor.setColumn(1);
      editor.minimumWidth = 10;
      editor.setItem(item);

      // The control that will be the editor must be a child of the selected Tree item
      Class controlClass = (Class)item.getData("editor");
      final String fieldKey = (String)item.getData("fieldKey");
      // Rows with no editor class, and file or directory rows, get a plain text field, so a path
      // can be typed as well as browsed.
      if ( controlClass == null ||
           FileDialog.class.getName().equals(controlClass.getName()) ||
           DirectoryDialog.class.getName().equals(controlClass.getName()))
      {
         Text newEditor = new Text(m_tree, SWT.NONE);
         newEditor.setText(item.getText(1));
         // Every keystroke is copied into the cell and into m_config, so the value is kept even if
         // the control is disposed without pressing Return.
         newEditor.addModifyListener(new ModifyListener()
         {
          @Override
          //This method is called each time a user enters a character in this text editor
              public void modifyText(ModifyEvent e) {
                  Text text = (Text)editor.getEditor();
                  editor.getItem().setText(1, text.getText());
                  if(fieldKey != null) {
                      setConfigValue(fieldKey,text.getText());
                  }
              }
         });
         editor.setEditor(newEditor, item);
         editor.setColumn(1);
         editor.setItem(item);        
         newEditor.selectAll();
         newEditor.setFocus();
      }
      else if(Spinner.class.getName().equals(controlClass.getName()))
      {
         // The row must carry Integer "minimum" and "maximum" data; a missing one fails when it is
         // unboxed on the next lines.
         final Spinner spinner = new Spinner (m_tree, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
         Integer min = (Integer)item.getData("minimum");
         Integer max = (Integer)item.getData("maximum");
         spinner.setMinimum(min);
         spinner.setMaximum(max);

         Rectangle itemBounds = item.getBounds (1);
         spinner.setBounds(itemBounds.x, itemBounds.y, 10, itemBounds.height);
         String value = item.getText(1);
         int iValue;

         // The cell text must be a whole number, or Integer.valueOf throws NumberFormatException.
         if ( value != null && !value.equals("") )
         {
            iValue = Integer.valueOf(value);
            spinner.setSelection(iValue);
         }
         else
         {
            // An empty cell shows the minimum while the spinner is set to 0, which the spinner
            // adjusts into its range. Example: with minimum 5, the cell shows "5" and the spinner
            // also ends at 5.
            item.setText(1,min.toString());
            spinner.setSelection(0);
         }

         spinner.setIncrement(1);
         spinner.setPageIncrement(5);

         spinner.addModifyListener(new ModifyListener()
         {
              public void modifyText(ModifyEvent e)
              {
                 Spinner spinner = (Spinner)editor.getEditor();
                 editor.getItem().setText(1, String.valueOf(spinner.getSelection()) );
                 if(fieldKey != null)
                 {
                    setConfigValue(fieldKey, String.valueOf(spinner.getSelection()));
                 }
              }
         });

         editor.setEditor(spinner, item);
         editor.setColumn(1);
         editor.setItem(item);
         spinner.setFocus();
      }
      else if (Combo.class.getName().equals(controlClass.getName()))
      {
         // Read-only, so the user can only pick one of the row's "comboData" strings; that array
         // must be non-null and non-empty because data[0] is the default.
         final Combo combo = new Combo (m_tree, SWT.DROP_DOWN | SWT.READ_ONLY);
         String[] data = (String[])item.getData("comboData");
         combo.setItems(data);
         String value = item.getText(1);
         if ( value != null && !value.equals(""))
         {
            combo.setText(value);
         }
         else
         {
            // An empty cell defaults to the first choice in the display; m_config only changes
            // once the combo reports a modification.
            item.setText(1,data[0]);
            combo.setText(data[0]);
         }

         combo.addModifyListener(new ModifyListener()
         {
              public void modifyText(ModifyEvent e) {
                 Combo combo = (Combo)editor.getEditor();
                 editor.getItem().setText(1, String.valueOf(combo.getText()) );
                 if(fieldKey != null) {
                    setConfigValue(fieldKey,combo.getText());
                 }
              }
         });

         editor.setEditor(combo, item);
         editor.setColumn(1);
         editor.setItem(item);
         combo.setFocus();
      }
      else if (PasswordControl.class.getName().equals(controlClass.getName()))
      {
         // The field always opens empty and masked, and the cell is blanked during editing, so a
         // stored password is never shown again.
         final Text newEditor = new Text(m_tree, SWT.NONE);
         newEditor.setEchoChar('*');

         //always show text as masked
         newEditor.setText("");
         item.setText(1, "");

         // Leaving the field commits it with the same rules as the Return branch in the traverse
         // listener: non-blank text goes to m_config and the row's "password" data, and a blank
         // entry stores an empty string.
         newEditor.addFocusListener(new FocusListener()
         {
            public void focusGained(FocusEvent event)
            {
            }

            public void focusLost(FocusEvent event)
            {
               Text text = (Text) editor.getEditor();
               if(fieldKey != null) {
                  setConfigValue(fieldKey,text.getText());
               }

               //always display text as encrypted, and only store if password is not blank
               if(!newEditor.getText().equals(""))
               {
            	  //still, display value is ********
                  editor.getItem().setData("password",text.getText());
                  editor.getItem().setText(1, "********");
               }
               else
               {
                  if(fieldKey != null) {
                     setConfigValue(fieldKey,"");
                  }
                  editor.getItem().setText(1, "");
               }
            }
         });

         editor.setEditor(newEditor, item);
         editor.setColumn(1);
         editor.setItem(item);
         newEditor.selectAll();
         newEditor.setFocus();
      }

      editor.setItem(item);
      // Clearing the selection leaves only the open control to mark the row being edited, which
      // affects where the next Tab or Return starts.
      m_tree.deselectAll();
   }


   /**
    * Creates a hidden "..." push button for a row; the button finds its row again through its
    * "item" data, and only toggleButtons() places it and makes it visible.
    */
   public void addButtonItem(final TreeItem treeItem)
   {
      m_buttonItems.add(treeItem);
      final Button button = new Button(m_tree, SWT.PUSH);
           //implement browse
           button.setText("...");
           button.setToolTipText("Browse");
           button.setVisible(false);
           button.setData("item", treeItem);

           m_buttons.add(button);

           button.addSelectionListener(new SelectionAdapter()
           {
              // Opens a directory or file dialog, depending on the row's editor class, and writes
              // the chosen path to the cell and to m_config.
              public void widgetSelected(SelectionEvent e)
              {
                  // Clean up any previous editor control
             	  Control oldEditor = editor.getEditor();
                  if (oldEditor != null)
                  	  oldEditor.dispose();

                  // Identify the selected row
                  TreeItem item = (TreeItem)button.getData("item");

                  if (item == null) {
                      return;
                  }

                  // Rows with children are groups and cannot be browsed.
                  if ( item.getItemCount() != 0 ) {
                      //not at leaf, bail
                      return;
                  }

                  editor.setColumn(1);
                  editor.minimumWidth = 10;
                  editor.setItem(item);

                  Class controlClass = (Class)item.getData("editor");
                  String fieldKey = (String)item.getData("fieldKey");
                  if ( controlClass != null )
                  {
                     // A non-empty cell value is used as the starting folder; if that folder does
                     // not exist it is created on disk with mkdir before the dialog opens.
                     if(DirectoryDialog.class.getName().equals(controlClass.getName()))
                     {
                           DirectoryDialog dirDialog = new DirectoryDialog(m_tree.getShell(), SWT.SINGLE);
                           String value = item.getText(1);
                           if ( value != null && !value.equals("") )
                           {
                              File file = new File(value);
                              try {
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    dirDialog.setFilterPath(file.getCanonicalPath());
                              } catch (IOException e1) {
                                  e1.printStackTrace();
                              }
                           }
                           else
                           {
                              // Drops the last two characters of the absolute path of "." to get
                              // the working directory. Example: "/opt/app/bin/." becomes
                              // "/opt/app/bin".
                              File file = new File(".");
                              String path = file.getAbsolutePath();
                              path = path.substring(0, path.length() - 2);
                              dirDialog.setFilterPath(path);
                           }

                           dirDialog.setText("Select directory path");
                           String strFilterPath = dirDialog.open();
                           // A cancelled dialog returns null, which leaves the cell unchanged.
                           if ( strFilterPath != null && !strFilterPath.equals("") )
                           {
                              item.setText(1, strFilterPath);
                              if(fieldKey != null) {
                                 setConfigValue(fieldKey,strFilterPath);
                              }
                           }
                     }
                     else if(FileDialog.class.getName().equals(controlClass.getName()))
                     {
                        FileDialog fileDialog = new FileDialog(m_tree.getShell(), SWT.OPEN);
                        String value = item.getText(1);
                        if(value != null && !value.equals(""))
                        {
                           fileDialog.setFileName(value);
                        }
                        else
                        {
                           File file = new File(".");
                           String path = file.getAbsolutePath();
                           path = path.substring(0, path.length() - 2);
                           fileDialog.setFilterPath(path);
                        }
                           
                        fileDialog.setText("Select file");
                        // The return value of open() is not used; the chosen name and folder are
                        // read back from the dialog instead, and an empty name or "." is not taken
                        // as a choice.
                        fileDialog.open();
                        String fileName = fileDialog.getFileName();
                        String filterPath = fileDialog.getFilterPath();
                        if(fileName != null && !fileName.equals("") && !fileName.equals("."))
                        {
                           if(filterPath != null && !filterPath.equals(""))
                           {
                              // Builds the full path with the platform separator. Example: folder
                              // "/data" and file "in.csv" give "/data/in.csv".
                              item.setText(1, filterPath + File.separator + fileName);
                              if(fieldKey != null) {
                                 setConfigValue(fieldKey,filterPath + File.separator + fileName);
                              }
                           }
                        }
                     }
                  }

                  // Runs after every dialog, cancelled or not, so m_config always receives the
                  // row's current cell text for this key.
                  if(fieldKey != null) {
                      setConfigValue(fieldKey,String.valueOf(editor.getItem().getText(1)));
                  }
                  editor.setItem(item);
              }
         });

   }

   /**
    * Buttons are moved again only when the column moves and a state manager is set; without one,
    * toggleButtons() would fail on the null manager.
    */
   public void setButtonColumn(TreeColumn treeColumn)
   {
      m_buttonColumn = treeColumn;
      treeColumn.addControlListener(new ControlAdapter()
      {
         public void controlMoved(ControlEvent e)
         {
            if ( m_stateManager != null ) {
                toggleButtons();
            }
         }
      });
   }

   /**
    * Passes the event to the state manager, then stores a Boolean true under the tree's
    * "toggleButtons" data.
    */
   public void handleTreeExpand(TreeEvent e)
   {
      m_stateManager.handleTreeExpand(e);
      m_tree.setData("toggleButtons", new Boolean(true));
   }

   public void handleTreeCollapse(TreeEvent e)
   {
      m_stateManager.handleTreeCollapse(e);
      m_tree.setData("toggleButtons", new Boolean(true));
   }

   /**
    * Walks the parallel lists: a button whose row the state manager reports as hidden is made
    * invisible, and any other button is moved over column 2 of its row and shown.
    */
   protected void toggleButtons()
   {
      for (int i=0; i< m_buttonItems.size(); i++)
      {
         if ( m_stateManager.isHidden(m_buttonItems.get(i)) ) {
            (m_buttons.get(i)).setVisible(false);
         }
         else
         {
            Rectangle buttonLocation = (m_buttonItems.get(i)).getBounds(2);
            (m_buttons.get(i)).setBounds(buttonLocation);
            (m_buttons.get(i)).setVisible(true);
         }
      }
   }

   //Gives access to the edited configuration values
   public Properties getConfig()
   {
	   // Returns the live map, so changes made by the caller also affect this handler.
	   return m_config;
   }
}
