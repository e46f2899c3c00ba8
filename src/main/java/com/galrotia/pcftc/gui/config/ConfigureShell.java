/*
 * Builds and runs a modal options dialog that shows configuration entries from a Config object in
 * a tree, lets a ConfigEditHandler edit the rows, and on Save checks, stores and verifies the
 * values. The constructor loads the Config if needed; doConfigShell builds the shell, calls
 * createConfigTree to fill the tree, and then runs its own event loop until the shell is disposed.
 * Each tree row stores its config key under "fieldKey", and the validators and the save path look
 * rows up by that key. Save copies the handler's Properties into the Config, converting the socket
 * timeout label back to seconds, persists it, and then runs ConfigureProgressShell. The result of
 * that run decides the stored "gui.initialized" flag and whether the dialog closes.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.gui.FileTransferGUI;
import com.galrotia.pcftc.gui.util.MessageLocalizer;
import com.galrotia.pcftc.gui.util.TreeViewerRowStateManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog state is shared between construction, doConfigShell and the Save listener. The static
 * fields belong to the class rather than the instance, so a second instance replaces the display,
 * initialized flag and save button seen by the first.
 */
public class ConfigureShell {

    /**
     * Relative path, resolved against the process working directory like the resource paths used
     * for images below.
     */
    public static final String DEFAULT_CONFIG_FILE = "../config/PCFTC.ini";
    protected static final String CRYPTO_PARAM_FILE = "../system/uiResources/PCCryptoConfigFields.xml";

    /**
     * When true, doConfigShell also disposes the display once the dialog's event loop ends.
     */
    protected static boolean m_internal = false;
    protected static Display m_display = null;
    /**
     * Set true only after ConfigureProgressShell reports success on Save, and set false again when
     * a later verification fails.
     */
    protected static boolean m_initialized = false;
    protected FileTransferGUI m_ftGUI = null;
    protected MessageLocalizer m_localizer = new MessageLocalizer();
    protected Config m_config = null;
    protected ConfigEditHandler m_handler = null;
    /**
     * Created once in the constructor with the command-line args and opened again on every Save
     * attempt; its getSuccess result decides the value stored in "gui.initialized".
     */
    protected ConfigureProgressShell m_configProgressShell;

    /**
     * Assigned by createConfigTree; validateHTTP, validateSMTP and the event loop read it, so the
     * tree must be built before any of them run.
     */
    private Tree m_configTree = null;
    /**
     * Disabled while a save is in progress and re-enabled on every failure or cancel path in the
     * Save listener, so the user can retry.
     */
    protected static Button m_saveButton = null;

    /**
     * Holds the result of the most recent persist, and is forced to false when verification fails
     * even though the values were written.
     */
    protected boolean m_saved = false;

    /**
     * Stores the collaborators and loads the Config only if it reports itself uninitialized. A
     * failed load is printed as a stack trace and construction continues, so later Config.get
     * calls run against whatever state the Config is in.
     */
    public ConfigureShell(Display display, FileTransferGUI ftGUI, Config config, String[] args) {

        m_display = display;
        m_ftGUI = ftGUI;
        this.m_config = config;

        m_configProgressShell = new ConfigureProgressShell(display, args, null);

        if(!config.isInitialized()) {
            try {
                config.load();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the SMTP group rows, matching smtp_server, reporting_address and reporting_from by
     * their "fieldKey" and taking the displayed value in column 1. It returns false with an empty
     * buffer when the server or reporting address is blank, and false with a localized message
     * when a non-blank sender fails to parse. It returns true otherwise. The Save listener uses
     * the buffer length to tell missing settings, shown as a warning, from an invalid sender,
     * shown as an error.
     */
    public boolean validateSMTP(StringBuffer sbReturnMsg)
    {
        TreeItem treeItems[] = m_configTree.getItems();
        // Position-based lookup that depends on createConfigTree's order: root 0 is General
        // Configuration, its child 0 is HTTP and child 1 is SMTP. Moving a group breaks this
        // lookup.
        TreeItem generalItems[] = treeItems[0].getItems();
        TreeItem httpItems[] = generalItems[0].getItems();
        TreeItem smtpItems[] = generalItems[1].getItems();

        String strServerVal = null;
        String strReportAddrVal = null;
        String strReportFromVal = null;
        String strFieldName = null;

        for(int i = 0; i < smtpItems.length; i++)
        {
            // Rows are matched by their stored key, not by position, so reordering rows inside the
            // SMTP group does not affect the check.
            strFieldName = (String) smtpItems[i].getData("fieldKey");

            if(strFieldName != null)
            {
                if(strFieldName.equalsIgnoreCase("smtp_server"))
                    strServerVal = smtpItems[i].getText(1);
                else if(strFieldName.equalsIgnoreCase("reporting_address"))
                    strReportAddrVal = smtpItems[i].getText(1);
                else if(strFieldName.equalsIgnoreCase("reporting_from"))
                    strReportFromVal = smtpItems[i].getText(1);
            }
        }

        // Trimming means a value of only spaces counts as missing. For example, "  " fails this
        // check, while "mail" passes.
        if(strServerVal == null || strServerVal.trim().length() == 0)
            return false;

        if(strReportAddrVal == null || strReportAddrVal.trim().length() == 0)
            return false;

        // The sender is optional; a blank or missing sender skips the address check and still
        // allows true.
        if(strReportFromVal != null && strReportFromVal.trim().length() > 0) {
            try {
                // The InternetAddress constructor parses the text as an address and throws
                // AddressException on bad syntax; the parsed object is only used for that check.
                InternetAddress reportFrom = new InternetAddress(strReportFromVal);
            } catch(Exception e) {
                // The caught exception is passed as the message argument, so its text becomes part
                // of the error the Save listener shows.
                sbReturnMsg.append(m_localizer.getLocalizedMsg("config_bad_reporting_sender", new Object[]{e}));

                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same positional and key lookup as validateSMTP, but on the HTTP group, and requires
     * client_url, client_login and client_password to be non-blank. For the password row, column 1
     * holds display text, which createConfigTree sets to asterisks when a password is stored. The
     * check is therefore on the shown text, not on the stored password data.
     */
    public boolean validateHTTP()
    {
        TreeItem treeItems[] = m_configTree.getItems();
        TreeItem generalItems[] = treeItems[0].getItems();
        TreeItem httpItems[] = generalItems[0].getItems();
        TreeItem smtpItems[] = generalItems[1].getItems();

        String strUrlVal = null;
        String strLoginVal = null;
        String strPasswordVal = null;
        String strFieldName = null;

        for(int i = 0; i < httpItems.length; i++)
        {
            strFieldName = (String) httpItems[i].getData("fieldKey");

            if(strFieldName != null)
            {
                if(strFieldName.equalsIgnoreCase("client_url"))
                    strUrlVal = httpItems[i].getText(1);
                else if(strFieldName.equalsIgnoreCase("client_login"))
                    strLoginVal = httpItems[i].getText(1);
                else if(strFieldName.equalsIgnoreCase("client_password"))
                    strPasswordVal = httpItems[i].getText(1);
            }
        }

        if(strUrlVal == null || strUrlVal.trim().length() == 0)
            return false;

        if(strLoginVal == null || strLoginVal.trim().length() == 0)
            return false;

        if(strPasswordVal == null || strPasswordVal.trim().length() == 0)
            return false;

        return true;
    }

    /**
     * Only the HTTP settings can block a save; SMTP problems are handled as warnings or errors
     * inside the Save listener.
     */
    public boolean validateSave()
    {
        return validateHTTP();
    }

    /**
     * Builds the shell, tree, button row, layouts and listeners, then blocks in a nested event
     * loop until the shell is disposed. This happens either by Cancel, by a verified Save or by
     * closing the window, so callers can read saved() and getSuccess() right after it returns.
     */
    public void doConfigShell() {

        final Shell shell = new Shell(m_display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.TOOL);

        shell.setText("PartnerConnect Options");
        shell.setImage(new Image(m_display, "../system/uiResources/partner_connect.ico"));

        //move the shell to the center of the screen
        shell.setSize(800, 500);
        Monitor primary = shell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();
        // Centers the 800 by 500 shell on the primary monitor. For example, a 1920 by 1080 monitor
        // at 0,0 gives x = (1920 - 800) / 2 = 560 and y = (1080 - 500) / 2 = 290.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;
        shell.setLocation(x, y);

        FormLayout shellLayout = new FormLayout();
        shell.setLayout(shellLayout);

        // The FillLayout makes the single Tree created in createConfigTree fill this composite.
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setSize(900, 600);
        FillLayout fillLayout = new FillLayout();
        composite.setLayout(fillLayout);

        createConfigTree(shell, composite);

        FormData treeData = new FormData();
        treeData.top = new FormAttachment(0, 0);
        treeData.left = new FormAttachment(0, 0);
        treeData.right = new FormAttachment(100, 0);
        // The -40 offset leaves a 40 pixel strip at the bottom of the shell for the button
        // composite attached below it.
        treeData.bottom = new FormAttachment(100, -40);
        composite.setLayoutData(treeData);

        //create buttons
        Composite buttonComposite = new Composite(shell, SWT.NONE);
        //Save Button
        m_saveButton = new Button(buttonComposite, SWT.PUSH);
        m_saveButton.setText("Save");
        m_saveButton.setLocation(380, 10);
        m_saveButton.setSize(100, 20);
        m_saveButton.setToolTipText("Click to Save Config");
        // Save sequence: HTTP check, then SMTP check with a warning or error, then copy handler
        // values into Config, persist, set up directories, run the progress shell, and finally
        // record the outcome. Each early return leaves the Config unchanged.
        m_saveButton.addSelectionListener(new SelectionAdapter() {
              @Override
              public void widgetSelected(SelectionEvent e) {

                  // When HTTP validation fails, nothing is copied or persisted; control goes to
                  // the else branch, which only shows a combined message.
                  if(validateSave()) {

                      // disable the save button to prevent duplicate save commands
                      m_saveButton.setEnabled(false);

                    //validate SMTP settings, put up warnings and errors if necessary
                    StringBuffer sbSMTPError = new StringBuffer("");
                    // An empty buffer after a false result means the server or address is missing,
                    // which gives an OK/Cancel warning. A non-empty buffer means the sender failed
                    // to parse, which gives an error and stops the save.
                    if(!validateSMTP(sbSMTPError))
                    {
                        String message = null;

                        if(sbSMTPError.length() > 0)
                        {
                            //SMTP settings set, but invalid
                            MessageBox errorBox = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
                            message = sbSMTPError.toString();
                            errorBox.setText("SMTP Configuration Error");
                            errorBox.setMessage(message);
                            if (errorBox.open() == SWT.OK)
                            {
                                //do nothing
                            }

                            //enable the save button again so the user can retry
                            m_saveButton.setEnabled(true);

                            // Returns before any value is copied into the Config, so the user can
                            // correct the sender and press Save again.
                            return;
                        }
                        else
                        {
                            //SMTP settings are missing
                            MessageBox warningBox = new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
                            message
                                    = "Warning: Email notifications will be disabled unless SMTP fields are set." + System.getProperty("line.separator") +
                                      "Would you like to continue?";
                            warningBox.setText("SMTP Configuration Warning");
                            warningBox.setMessage(message);
                            // Only Cancel stops here; OK falls through and saves with the SMTP
                            // settings left incomplete.
                            if (warningBox.open() == SWT.CANCEL)
                            {
                                //enable the save button again so the user can retry
                                m_saveButton.setEnabled(true);

                                return;
                            }
                        }
                    }

                    // The handler's Properties hold the values edited in the tree. Each one is
                    // translated and written into the Config in memory before the single persist
                    // below.
                    Properties tempConfig = m_handler.getConfig();
                    Set keys = tempConfig.keySet();
                    String key = null;

                    for(Iterator i = keys.iterator(); i.hasNext();)
                    {
                        key = (String)i.next();
                        String value = tempConfig.getProperty(key);
                        // Only socket_timeout changes here, for example the label "2 minutes"
                        // becomes "120"; other keys are stored as they are.
                        String persistValue = translateConfigShellValue(key, value);

                        setConfigValue(key, persistValue);
                    }

                    // First persist of the edited values. m_saved is overwritten below according
                    // to the verification result.
                    m_saved = saveConfig();

                    try {
                        // A failure to create the data or broadcast directories is only printed to
                        // standard output, and the save continues to verification.
                        m_ftGUI.setDataDirs();
                        m_ftGUI.setBroadcastDirs();
                    } catch(IOException ioe) {
                        System.out.println("Could not find or create data directories.");
                    }

                    String strErrorMsg = null;
                    try {
                        // An exception from the progress shell is kept only as a fallback message;
                        // success is still read from getSuccess below.
                        m_configProgressShell.open();
                    } catch(Exception ex) {
                        strErrorMsg = ex.getMessage();
                    }

                    // On success, "gui.initialized" is stored as "true" and persisted a second
                    // time, the GUI is marked initialized, and the shell is disposed. Disposing
                    // the shell ends the event loop in doConfigShell.
                    if(m_configProgressShell.getSuccess()) {
                          setConfigValue("gui.initialized", String.valueOf(Boolean.TRUE));
                          saveConfig();
                          m_saved = true;
                          m_initialized = true;
                          m_ftGUI.setInitialized(true);

                          MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION);
                          messageBox.setText("Configuration Success");
                          messageBox.setMessage("Configuration verified.");
                          messageBox.open();
                          shell.dispose();
                      } else {
                          // On failure, the entered values stay persisted from the first save, but
                          // "gui.initialized" is written as "false" and persisted, so the
                          // configuration is recorded as unverified.
                          m_initialized = false;
                          m_ftGUI.setInitialized(false);

                          setConfigValue("gui.initialized", String.valueOf(Boolean.FALSE));
                          saveConfig();
                          m_saved = false;

                          // Message order is the progress shell's runtime error first, then the
                          // exception text from open(), and then a fixed hint about url, login and
                          // password.
                          String strUserMsg = m_configProgressShell.getRuntimeErrorMsg();
                          if(strUserMsg == null)
                              strUserMsg = strErrorMsg;

                          if(strUserMsg == null)
                          {
                              strUserMsg = "Configuration failed.  Verify you have entered the correct url, login, and password before saving.";
                          }

                          MessageBox messageBox = new MessageBox(shell, SWT.ERROR);
                          messageBox.setText("Configuration Error");
                          messageBox.setMessage(strUserMsg);
                          messageBox.open();

                          //enable the save button again so the user can retry
                          m_saveButton.setEnabled(true);
                      }
                    }
                  else
                  {
                      MessageBox messageBox = new MessageBox(shell, SWT.ERROR);
                      messageBox.setText("Save Error");

                      // When HTTP fails, SMTP is checked only to add a warning line; the detail
                      // written into sbTemp is not shown.
                      String strMsg = "HTTP Settings: Client Login, URL and Password must be set before saving.";
                      StringBuffer sbTemp = new StringBuffer("");

                      //check the smtp fields too but don't stop the save; just add to the message
                      if(!validateSMTP(sbTemp))
                          strMsg = strMsg + System.getProperty("line.separator") + "Warning: Email notifications will be disabled unless SMTP fields are set.";

                      messageBox.setMessage(strMsg);
                      messageBox.open();
                  }
              }
            });

    //Exit Button
    Button exitButton = new Button(buttonComposite, SWT.PUSH);
    // Cancel disposes the shell without copying the handler's values into the Config or persisting
    // anything.
    exitButton.setText("Cancel");
    exitButton.setLocation(480, 10);
    exitButton.setSize(100, 20);
    exitButton.setToolTipText("Close without saving");
    exitButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        shell.dispose();
      }});

    shell.addShellListener(new ShellAdapter() {
        @Override
        public void shellClosed(ShellEvent e) {
            if(!m_initialized) {
            }
        }
    });

    //create anchor constraints for buttons and tree
    final Composite treeComposite = composite;
    shell.addControlListener(new ControlAdapter() {
        @Override
        public void controlResized(ControlEvent e) {
            treeComposite.setSize(shell.getSize());
            m_configTree.setSize(shell.getSize());
        }
    });

    FormData buttonData = new FormData();
    // The button strip is attached under the tree composite and to the shell's bottom edge minus
    // 10, so it fills the strip reserved by the tree's -40 offset.
    buttonData.top = new FormAttachment(composite, 0);
    buttonData.left = new FormAttachment(0, 0);
    buttonData.right = new FormAttachment(100, -10);
    buttonData.bottom = new FormAttachment(100, -10);
    buttonComposite.setLayoutData(buttonData);

    // The buttons are placed by hand, not by a layout, so the Save and Cancel buttons are moved on
    // every resize to stay at the right edge.
    buttonComposite.addControlListener(new ControlAdapter() {
        @Override
        public void controlResized(ControlEvent e) {
            Composite temp = (Composite) e.widget;
            Rectangle rect = temp.getBounds();
            // Each button is 100 wide, so the two end flush at the right. For example, a strip 790
            // wide puts Save at x=590 and Cancel at x=690.
            m_saveButton.setLocation(rect.width-200, 10);
            exitButton.setLocation(rect.width-100, 10);
        }
    });

    shell.open();

    // Nested SWT event loop: it sleeps when no event is pending and exits once the shell is
    // disposed by Cancel, a verified Save or closing the window.
    while(!shell.isDisposed()) {
        if (!m_display.readAndDispatch()) {
            m_display.sleep();
        }

        // A Boolean under "toggleButtons" in the tree's data asks for a refresh of the handler's
        // buttons. It is checked after each event, and the tree is checked for disposal first
        // because the loop can run once more after the shell closes.
        if (m_configTree != null && !m_configTree.isDisposed()) {
            Boolean toggleButtons = (Boolean)m_configTree.getData("toggleButtons");
            if(toggleButtons != null && toggleButtons) {
                if(m_handler != null) {
                    m_handler.toggleButtons();
                }
                // Clearing the flag means several requests made before the next loop pass lead to
                // a single toggleButtons call.
                m_configTree.setData("toggleButtons", new Boolean(false));
            }
        }
    }

    shell.dispose();

    // The display is disposed only in the m_internal case; otherwise it stays usable for the
    // caller.
    if(m_internal) {
        m_display.dispose();
    }
  }

  /**
   * Builds four columns (name, value, an untitled 20 pixel column and description) and two root
   * groups, General and Security, each with subgroups of rows. Every row shows the Config value
   * and field description and stores its key under "fieldKey". Some rows also carry an "editor"
   * class with its settings: minimum, maximum and selection for Spinner, comboData for Combo, and
   * password for PasswordControl. The handler is created before the rows and receives the row
   * state manager at the end.
   */
  protected void createConfigTree(Shell shell, Composite composite) {

    Tree configTree = new Tree(composite, SWT.FULL_SELECTION | SWT.SINGLE);
    // Stored in the field so the validators, the resize listener and the event loop in
    // doConfigShell can reach the tree.
    m_configTree = configTree;
    configTree.setLocation(10, 10);
    configTree.setHeaderVisible(true);
    configTree.setLinesVisible(true);

    TreeColumn paramNameColumn = new TreeColumn(configTree, SWT.NONE);
    paramNameColumn.setText("Parameter");
    paramNameColumn.setWidth(265);

    TreeColumn paramValueColumn = new TreeColumn(configTree, SWT.NONE);
    paramValueColumn.setText("Value");
    paramValueColumn.setWidth(250);
    paramValueColumn.setAlignment(SWT.LEFT);

    // The untitled, fixed-width column is passed to the handler through setButtonColumn, while the
    // rows added through addButtonItem are registered separately.
    TreeColumn paramEditButtonColumn = new TreeColumn(configTree, SWT.NONE);
    paramEditButtonColumn.setWidth(20);
    paramEditButtonColumn.setResizable(false);

    TreeColumn paramDescriptionColumn = new TreeColumn(configTree, SWT.NONE);
    paramDescriptionColumn.setText("Description");
    paramDescriptionColumn.setWidth(390);
    paramDescriptionColumn.setAlignment(SWT.LEFT);

    // The handler is created and initialized on the empty tree, before any rows are added.
    m_handler = new ConfigEditHandler(configTree);
    m_handler.initialize();
    m_handler.setButtonColumn(paramEditButtonColumn);

    // Insertion order matters: General must be root 0, with HTTP as its child 0 and SMTP as its
    // child 1, because validateHTTP and validateSMTP find these groups by index.
    TreeItem generalConfig = new TreeItem(configTree, SWT.NONE);
    generalConfig.setText("General Configuration");
    generalConfig.setImage(new Image(m_display, "../system/uiResources/pc.config.general.ico"));

    TreeItem httpConfigItems = new TreeItem(generalConfig, SWT.NONE);
    httpConfigItems.setText("HTTP Configuration");
    httpConfigItems.setImage(new Image(m_display, "../system/uiResources/pc.config.http.png"));
    httpConfigItems.setExpanded(true);

    TreeItem httpURLItem = new TreeItem(httpConfigItems, SWT.NONE);
    // The returned entry is dereferenced for its value and description, so every key used in this
    // method must be present in the Config.
    ConfigEntry urlField = m_config.get("client_url");
    httpURLItem.setText(new String[] {
        "Client URL",
        urlField.getValue(),
        "",
        urlField.getFieldType().getDescription()
    });
    httpURLItem.setData("fieldKey", "client_url");

    TreeItem httpLoginItem = new TreeItem(httpConfigItems, SWT.NONE);
    ConfigEntry loginField = m_config.get("client_login");
    httpLoginItem.setText(new String[] {
        "Client Login",
        loginField.getValue(),
        "",
        loginField.getFieldType().getDescription()
    });
    httpLoginItem.setData("fieldKey", "client_login");

    TreeItem httpPasswordItem = new TreeItem(httpConfigItems, SWT.NONE);
    ConfigEntry passwordField = m_config.get("client_password");
    // Column 1 shows eight asterisks when a password is stored and stays empty otherwise; the real
    // value is kept under the "password" data key below.
    String passValue = "";
    if(!passwordField.getValue().equals("")) {
        passValue = "********";
    }
    httpPasswordItem.setText(new String[] {
        "Client Password",
        passValue,
        "",
        passwordField.getFieldType().getDescription()
    });
    httpPasswordItem.setData("editor", PasswordControl.class);
    httpPasswordItem.setData("fieldKey", "client_password");
    httpPasswordItem.setData("password", passwordField.getValue());

    TreeItem httpMaxRetriesItem = new TreeItem(httpConfigItems, SWT.NONE);
    ConfigEntry maxRetriesField = m_config.get("max_retries");
    httpMaxRetriesItem.setText(new String[] {
        "Max Retries",
        maxRetriesField.getValue(),
        "",
        maxRetriesField.getFieldType().getDescription()
    });
    httpMaxRetriesItem.setData("editor", Spinner.class);
    // The Spinner settings limit max_retries to 0 through 25.
    httpMaxRetriesItem.setData("minimum", new Integer(0));
    httpMaxRetriesItem.setData("maximum", new Integer(25));
    httpMaxRetriesItem.setData("fieldKey", "max_retries");

    TreeItem httpSocketTimeoutItem = new TreeItem(httpConfigItems, SWT.NONE);
    ConfigEntry httpSocketTimeoutField = m_config.get("socket_timeout");

    // The stored value in seconds is turned into a combo label, for example "120" becomes "2
    // minutes"; a missing value becomes "1 minute".
    String strTimeoutVal = httpSocketTimeoutField.getValue();
    strTimeoutVal = getSocketTimeoutComboVal(strTimeoutVal);

    httpSocketTimeoutItem.setText(new String[] {
            "Socket Timeout",
            strTimeoutVal,
            "",
            httpSocketTimeoutField.getFieldType().getDescription()
      });
    httpSocketTimeoutItem.setData("editor", Combo.class);
    // Each label must be a number, a space and a unit word, because getSocketTimeoutPersistVal
    // splits on the space to convert it back to seconds.
    String[] timeoutComboData = {
            "30 seconds",
            "45 seconds",
            "1 minute",
            "2 minutes",
            "3 minutes",
            "5 minutes",
            "10 minutes",
            "15 minutes",
            "20 minutes"
    };
    httpSocketTimeoutItem.setData("comboData", timeoutComboData);
    httpSocketTimeoutItem.setData("fieldKey", "socket_timeout");

    TreeItem smtpItems = new TreeItem(generalConfig, SWT.NONE);
    smtpItems.setText("Reporting SMTP Configuration");
    smtpItems.setImage(new Image(m_display, "../system/uiResources/pc.config.mail.png"));

    TreeItem smtpServerItem = new TreeItem(smtpItems, SWT.NONE);
    ConfigEntry smtpServerField = m_config.get("smtp_server");
    smtpServerItem.setText(new String[] {
        "SMTP Server",
        smtpServerField.getValue(),
        "",
        smtpServerField.getFieldType().getDescription()
    });
    smtpServerItem.setData("fieldKey", "smtp_server");

    TreeItem smtpReportAddressItem = new TreeItem(smtpItems, SWT.NONE);
    ConfigEntry smtpReportingAddressField = m_config.get("reporting_address");
    smtpReportAddressItem.setText(new String[] {
        "Reporting Address",
        smtpReportingAddressField.getValue(),
        "",
        smtpReportingAddressField.getFieldType().getDescription()
    });
    smtpReportAddressItem.setData("fieldKey", "reporting_address");

    TreeItem smtpReportFromItem = new TreeItem(smtpItems, SWT.NONE);
    ConfigEntry smtpReportFromField = m_config.get("reporting_from");
    smtpReportFromItem.setText(new String[] {
        "Reporting Sender",
        smtpReportFromField.getValue(),
        "",
        smtpReportFromField.getFieldType().getDescription()
    });
    smtpReportFromItem.setData("fieldKey", "reporting_from");

    TreeItem smtpReportingLevelItem = new TreeItem(smtpItems, SWT.NONE);
    ConfigEntry smtpReportingLevelField = m_config.get("reporting_level");
    smtpReportingLevelItem.setText(new String[] {
        "Reporting Level",
        smtpReportingLevelField.getValue(),
        "",
        smtpReportingLevelField.getFieldType().getDescription()
    });
    smtpReportingLevelItem.setData("editor", Combo.class);
    // The reporting level is picked from ERROR, SUCCESS and OFF, and the chosen text is stored
    // unchanged.
    String[] loggingLevelComboData = {"ERROR", "SUCCESS", "OFF"};
    smtpReportingLevelItem.setData("comboData", loggingLevelComboData);
    smtpReportingLevelItem.setData("fieldKey", "reporting_level");

    TreeItem dirItems = new TreeItem(generalConfig, SWT.NONE);
    dirItems.setText("Directories");
    dirItems.setImage(new Image(m_display, "../system/uiResources/pc.config.dirs.png"));

    TreeItem dataDirItem = new TreeItem(dirItems, SWT.NONE);
    ConfigEntry dataDirField = m_config.get("data_directory");
    dataDirItem.setText(new String[] {
        "Data Directory",
        dataDirField.getValue(),
        "",
        dataDirField.getFieldType().getDescription()
    });
    dataDirItem.setData("editor", DirectoryDialog.class);
    dataDirItem.setData("fieldKey", "data_directory");
    // Registered with the handler through addButtonItem, as are the log directory and client auth
    // keystore file rows; no other rows are.
    m_handler.addButtonItem(dataDirItem);

    TreeItem logDirItem = new TreeItem(dirItems, SWT.NONE);
    ConfigEntry logDirField = m_config.get("log_directory");
    logDirItem.setText(new String[] {
        "Log Directory",
        logDirField.getValue(),
        "",
        logDirField.getFieldType().getDescription()
    });
    logDirItem.setData("editor", DirectoryDialog.class);
    logDirItem.setData("fieldKey", "log_directory");
    m_handler.addButtonItem(logDirItem);

    TreeItem workspaceItems = new TreeItem(generalConfig, SWT.NONE);
    workspaceItems.setText("Workspace AutoLogin Settings");
    workspaceItems.setImage(new Image(m_display, "../system/uiResources/pc.config.workspace.ico"));

    TreeItem wsURLItem = new TreeItem(workspaceItems, SWT.NONE);
    ConfigEntry wsURLField = m_config.get("workspace_url_root");
    wsURLItem.setText(new String[] {
        "Workspace URL Root",
        wsURLField.getValue(),
        "",
        wsURLField.getFieldType().getDescription()
    });
    wsURLItem.setData("fieldKey", "workspace_url_root");

    TreeItem wsLoginItem = new TreeItem(workspaceItems, SWT.NONE);
    ConfigEntry wsLoginField = m_config.get("workspace_login");
    wsLoginItem.setText(new String[] {
        "Workspace Login",
        wsLoginField.getValue(),
        "",
        wsLoginField.getFieldType().getDescription()
    });
    wsLoginItem.setData("fieldKey", "workspace_login");

    TreeItem wsPasswordItem = new TreeItem(workspaceItems, SWT.NONE);
    ConfigEntry wsPasswordField = m_config.get("workspace_password");
    String wsPassValue = "";
    if(!wsPasswordField.getValue().equals("")) {
        wsPassValue = "********";
    }
    wsPasswordItem.setText(new String[] {
        "Workspace Password",
        wsPassValue,
        "",
        wsPasswordField.getFieldType().getDescription()
    });
    wsPasswordItem.setData("editor", PasswordControl.class);
    wsPasswordItem.setData("fieldKey", "workspace_password");
    wsPasswordItem.setData("password", wsPasswordField.getValue());

    TreeItem wsDomainItem = new TreeItem(workspaceItems, SWT.NONE);
    ConfigEntry wsDomainField = m_config.get("workspace_domain");
    wsDomainItem.setText(new String[] {
        "Workspace Domain",
        wsDomainField.getValue(),
        "",
        wsDomainField.getFieldType().getDescription()
    });
    wsDomainItem.setData("fieldKey", "workspace_domain");

    //Scheduler Settings Items
    TreeItem schedulerItems = new TreeItem(generalConfig, SWT.NONE);
    schedulerItems.setText("Scheduler Settings");
    schedulerItems.setImage(new Image(m_display, "../system/uiResources/single.arrow.bmp"));

    TreeItem scSendIntervalItem = new TreeItem(schedulerItems, SWT.NONE);
    ConfigEntry scSendIntervalField = m_config.get("time.interval.send");
    scSendIntervalItem.setText(new String[] {
        "Send Interval",
        scSendIntervalField.getValue(),
        "",
        scSendIntervalField.getFieldType().getDescription()
    });
    // The send, receive and configure interval Spinners all allow 0 through 1440. Their
    // "selection" data are 15, 15 and 720.
    scSendIntervalItem.setData("editor", Spinner.class);
    scSendIntervalItem.setData("minimum", new Integer(0));
    scSendIntervalItem.setData("maximum", new Integer(1440));
    scSendIntervalItem.setData("fieldKey", "time.interval.send");
    scSendIntervalItem.setData("selection", 15);

    TreeItem scReceiveIntervalItem = new TreeItem(schedulerItems, SWT.NONE);
    ConfigEntry scReceiveIntervalField = m_config.get("time.interval.receive");
    scReceiveIntervalItem.setText(new String[] {
        "Receive Interval",
        scReceiveIntervalField.getValue(),
        "",
        scReceiveIntervalField.getFieldType().getDescription()
    });
    scReceiveIntervalItem.setData("editor", Spinner.class);
    scReceiveIntervalItem.setData("minimum", new Integer(0));
    scReceiveIntervalItem.setData("maximum", new Integer(1440));
    scReceiveIntervalItem.setData("fieldKey", "time.interval.receive");
    scReceiveIntervalItem.setData("selection", 15);

    TreeItem scConfigureIntervalItem = new TreeItem(schedulerItems, SWT.NONE);
    ConfigEntry scConfigureIntervalField = m_config.get("time.interval.configure");
    scConfigureIntervalItem.setText(new String[] {
        "Configure Interval",
        scConfigureIntervalField.getValue(),
        "",
        scConfigureIntervalField.getFieldType().getDescription()
    });
    scConfigureIntervalItem.setData("editor", Spinner.class);
    scConfigureIntervalItem.setData("minimum", new Integer(0));
    scConfigureIntervalItem.setData("maximum", new Integer(1440));
    scConfigureIntervalItem.setData("fieldKey", "time.interval.configure");
    scConfigureIntervalItem.setData("selection", 720);

    // Security is root 1, and neither validator reads it, so keystore and proxy rows never block a
    // save.
    TreeItem securityConfig = new TreeItem(configTree, SWT.NONE);
    securityConfig.setText("Security Configuration");
    securityConfig.setImage(new Image(m_display, "../system/uiResources/pc.config.security.png"));

    TreeItem sslConfigItems = new TreeItem(securityConfig, SWT.NONE);
    sslConfigItems.setText("SSL Authorization Configuration");
    sslConfigItems.setImage(new Image(m_display, "../system/uiResources/pc.config.ssl.png"));

    TreeItem authKeystoreItem = new TreeItem(sslConfigItems, SWT.NONE);
    ConfigEntry authKeystoreField = m_config.get("client_auth_keystore_file");
    authKeystoreItem.setText(new String[] {
        "Client Auth Keystore File",
        authKeystoreField.getValue(),
        "",
        authKeystoreField.getFieldType().getDescription()
    });
    authKeystoreItem.setData("editor", FileDialog.class);
    authKeystoreItem.setData("fieldKey", "client_auth_keystore_file");
    m_handler.addButtonItem(authKeystoreItem);

    TreeItem authKeystorePassItem = new TreeItem(sslConfigItems, SWT.NONE);
    ConfigEntry authKeystorePassField = m_config.get("client_auth_keystore_password");
    String authKeyPassValue = "";
    if(!authKeystorePassField.getValue().equals("")) {
        authKeyPassValue = "********";
    }
    authKeystorePassItem.setText(new String[] {
        "Client Auth Keystore Password",
        authKeyPassValue,
        "",
        authKeystorePassField.getFieldType().getDescription()
    });
    authKeystorePassItem.setData("fieldKey", "client_auth_keystore_password");
    authKeystorePassItem.setData("editor", PasswordControl.class);
    authKeystorePassItem.setData("password", authKeystorePassField.getValue());

    TreeItem authKeystoreFormatItem = new TreeItem(sslConfigItems, SWT.NONE);
    ConfigEntry authKeystoreFormatField = m_config.get("client_auth_keystore_format");
    authKeystoreFormatItem.setText(new String[] {
        "Client Auth Keystore Format",
        authKeystoreFormatField.getValue(),
        "",
        authKeystoreFormatField.getFieldType().getDescription()
    });
    authKeystoreFormatItem.setData("fieldKey", "client_auth_keystore_format");

    TreeItem authKeystoreAliasItem = new TreeItem(sslConfigItems, SWT.NONE);
    ConfigEntry authKeystoreAliasField = m_config.get("client_auth_keystore_alias");
    authKeystoreAliasItem.setText(new String[] {
        "Client Auth Keystore Alias",
        authKeystoreAliasField.getValue(),
        "",
        authKeystoreAliasField.getFieldType().getDescription()
    });
    authKeystoreAliasItem.setData("fieldKey", "client_auth_keystore_alias");

    TreeItem proxyConfigItems = new TreeItem(securityConfig, SWT.NONE);
    proxyConfigItems.setText("HTTP Proxy Configuration");
    proxyConfigItems.setImage(new Image(m_display, "../system/uiResources/pc.config.proxy.ico"));

    TreeItem proxyServerItem = new TreeItem(proxyConfigItems, SWT.NONE);
    ConfigEntry proxyServerField = m_config.get("client_proxy");
    proxyServerItem.setText(new String[] {
        "Proxy Server",
        proxyServerField.getValue(),
        "",
        proxyServerField.getFieldType().getDescription()
    });
    proxyServerItem.setData("fieldKey", "client_proxy");

    TreeItem proxyLoginItem = new TreeItem(proxyConfigItems, SWT.NONE);
    ConfigEntry proxyLoginField = m_config.get("proxy_login");
    proxyLoginItem.setText(new String[] {
        "Proxy Login",
        proxyLoginField.getValue(),
        "",
        proxyLoginField.getFieldType().getDescription()
    });
    proxyLoginItem.setData("fieldKey", "proxy_login");

    TreeItem proxyPasswordItem = new TreeItem(proxyConfigItems, SWT.NONE);
    ConfigEntry proxyPasswordField = m_config.get("proxy_password");
    String proxyPassValue = "";
    if(!proxyPasswordField.getValue().equals("")) {
        proxyPassValue = "********";
    }
    proxyPasswordItem.setText(new String[] {
        "Proxy Password",
        proxyPassValue,
        "",
        proxyPasswordField.getFieldType().getDescription()
    });
    proxyPasswordItem.setData("fieldKey", "proxy_password");
    proxyPasswordItem.setData("editor", PasswordControl.class);
    proxyPasswordItem.setData("password", proxyPasswordField.getValue());

    TreeItem proxyAuthHostItem = new TreeItem(proxyConfigItems, SWT.NONE);
    ConfigEntry proxyAuthHostField = m_config.get("proxy_authhost");
    proxyAuthHostItem.setText(new String[] {
        "Proxy Authentication Host",
        proxyAuthHostField.getValue(),
        "",
        proxyAuthHostField.getFieldType().getDescription()
    });
    proxyAuthHostItem.setData("fieldKey", "proxy_authhost");

    TreeItem proxyAuthDomainItem = new TreeItem(proxyConfigItems, SWT.NONE);
    ConfigEntry proxyAuthDomainField = m_config.get("proxy_authdomain");
    proxyAuthDomainItem.setText(new String[] {
        "Proxy Authentication Domain",
        proxyAuthDomainField.getValue(),
        "",
        proxyAuthDomainField.getFieldType().getDescription()
    });
    proxyAuthDomainItem.setData("fieldKey", "proxy_authdomain");

    configTree.deselectAll();
    generalConfig.setExpanded(true);
    // The state manager is attached after every row exists and is also given the data directory
    // row through its public field.
    TreeViewerRowStateManager stateManager = new TreeViewerRowStateManager(configTree);
    stateManager.initialize();
    m_handler.setStateManager(stateManager);
    stateManager.dataDirItem = dataDirItem;

    // Every repaint of the tree refreshes the handler's buttons, in addition to the flag-driven
    // refresh in the event loop.
    configTree.addPaintListener(new PaintListener() {
        public void paintControl(PaintEvent e) {
            if(m_handler != null) {
                m_handler.toggleButtons();
            }
        }
    });
}

    protected String getConfigValue(String key) {
        // Returns an empty string rather than null when the key has no entry in the Config.
        String value = new String();

        ConfigEntry type = m_config.get(key);

        if(type != null)
            value = type.getValue();

        return value;
    }

    protected void setConfigValue(String key, String value) {

        // Changes only the in-memory Config; nothing is written until saveConfig is called.
        m_config.setValue(key, value);

    }

    protected boolean saveConfig() {
        // Returns the Config's persist result, which the Save listener keeps in m_saved after the
        // first write.
        return m_config.persist();
    }

    public boolean saved() {
        return m_saved;
    }

     public boolean getSuccess() {
        // Reflects the most recent progress shell run, so it is only meaningful after a Save
        // attempt in doConfigShell.
        return m_configProgressShell.getSuccess();
    }

     //translates the values set in the config GUI back to what should be persisted in the config file
     protected String translateConfigShellValue(String key, String value)
     {
        String strReturn = value;

        // The key is compared without case, and every other key passes through unchanged.
        if(key.equalsIgnoreCase("socket_timeout"))
            strReturn = getSocketTimeoutPersistVal(value);

        return strReturn;
     }

     protected String getSocketTimeoutPersistVal(String value)
     {
         // Converts a label to seconds: "45 seconds" gives 45, "2 minutes" gives 120 and "1
         // minute" gives 60. The text must contain a space, or parts[1] does not exist.
         String parts[] = value.trim().split(" ");
         // parseInt throws NumberFormatException when the first word is not a whole number.
         Integer iTimeout = Integer.parseInt(parts[0]);

         // contains("minute") matches both "minute" and "minutes"; any other unit is taken as
         // seconds.
         if(parts[1].contains("minute"))
             iTimeout = iTimeout * 60;

         return iTimeout.toString();
     }

     protected String getSocketTimeoutComboVal(String strTimeoutVal)
     {
         String strReturn = null;

         if(strTimeoutVal != null)
         {
             // A non-numeric stored value throws NumberFormatException here, which stops
             // createConfigTree.
             int iTimeout = Integer.parseInt(strTimeoutVal);
             if(iTimeout <= 30)
                 strReturn = "30 seconds";
             else if(iTimeout <= 45)
                 strReturn = "45 seconds";
             else if(iTimeout <= 60)
                 strReturn = "1 minute";
             else
             {
                 // Integer division drops leftover seconds, so 150 becomes 2 and 600 becomes 10,
                 // giving "2 minutes" and "10 minutes".
                 int iMinutes = iTimeout / 60;
                 strReturn = iMinutes + " minutes";
             }
         }
         else
             strReturn = "1 minute";

         // The result is one of the combo labels for values up to 60 seconds and for whole minutes
         // in the list; saving converts it back to seconds through getSocketTimeoutPersistVal.
         return strReturn;
     }

}
