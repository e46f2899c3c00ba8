/*
 * Builds and runs a modal SWT window for editing each trading partner's send encryption and
 * receive decryption settings, which it reads from and writes to a Config object. Callers must
 * supply a Config and a partner list before calling draw, which creates the widgets and then
 * blocks in its own event loop until the window is disposed. Each editable widget is tagged with a
 * config key root and a field definition and added to m_fields. Choosing a partner fills every
 * listed widget from keys of the form root.partner, and save writes them back the same way before
 * asking Config to persist. A shared m_dirty flag, set by any edit, drives the unsaved-changes
 * prompts shown when switching partner, exiting or closing.
 */
package com.galrotia.pcftc.gui.config;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Element;

/**
 * Expects draw to be called once per instance, because draw appends its widgets to m_fields and
 * nothing in this class clears that list.
 */
public class CryptoConfigDialog {
    /**
     * Display that owns the shell; draw runs this display's event loop.
     */
    protected Display m_display = null;

    /**
     * Supplies field definitions while draw builds the widgets and receives the values in save; it
     * must be set before draw, which dereferences it for every field.
     */
    protected Config m_config = null;
    /**
     * Partner names, added to the partner combo in list order; this must be non-null before draw,
     * which reads its size.
     */
    protected ArrayList<String> m_businesses = null;

    protected String m_currentPartnerText = "";
    /**
     * Index of the partner whose values the fields currently hold, or -1 before any partner is
     * loaded; the partner combo is set back to this index when a switch is refused.
     */
    protected int m_currentPartnerSelection = -1;

    /**
     * True once a tracked field changes after the last partner load or successful save; the
     * partner prompt, the Exit button and the close listener all check it.
     */
    protected boolean m_dirty = false;

    /**
     * Every editable widget in build order, each carrying fieldKeyRoot and fieldTypeDef data.
     * Partner loading and save both iterate this list, so a widget not added here is neither
     * filled nor stored.
     */
    protected ArrayList<Widget> m_fields = new ArrayList<Widget>();

    /**
     * Only stores the display; no widget exists until draw runs.
     */
    public CryptoConfigDialog(Display display) {
        m_display = display;
    }

    public void setConfig(Config config) {
        m_config = config;
    }

    public void setBusinesses(ArrayList<String> businesses) {
        m_businesses = businesses;
    }

    /**
     * Builds the whole window, wires its listeners and then runs the event loop, so it returns
     * only after the shell is disposed. Every field starts empty and disabled, and becomes usable
     * only once a partner is loaded.
     */
    public void draw() {
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // open.
        final Shell shell = new Shell(m_display, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.SINGLE);
        shell.setSize(600, 675);
        shell.setMinimumSize(400, 400);
        shell.setText("Encryption Options");
        shell.setLayout(new FormLayout());

        Monitor primary = shell.getDisplay().getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();

        // Centres the shell on the primary monitor. For example, a 1920x1080 monitor at 0,0 and a
        // 600x675 shell give x = 660 and y = 405 / 2 = 202 after integer division.
        int x = bounds.x + (bounds.width - rect.width) /2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        shell.setLocation(x, y);

        // Fills the shell above the button row and scrolls the form when the window is smaller
        // than the form's preferred size.
        ScrolledComposite scrolledComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setLayout(new FillLayout(SWT.VERTICAL));
        scrolledComposite.setBackground(new Color(m_display, 255, 255, 255));
        // Multiplies the default arrow and page steps by 20 on both bars, so each step moves a
        // visible distance through the form.
        scrolledComposite.getVerticalBar().setIncrement(scrolledComposite.getVerticalBar().getIncrement() * 20);
        scrolledComposite.getVerticalBar().setPageIncrement(scrolledComposite.getVerticalBar().getPageIncrement() * 20);
        scrolledComposite.getHorizontalBar().setIncrement(scrolledComposite.getHorizontalBar().getIncrement() * 20);
        scrolledComposite.getHorizontalBar().setPageIncrement(scrolledComposite.getHorizontalBar().getPageIncrement() * 20);

        // Holds every label and field; the scrolled composite shows it as its content further
        // down.
        final Composite composite = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        // Two columns: each row holds either a label and its field, or a path field and its Browse
        // button.
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 10;
        composite.setLayout(gridLayout);

        Label partnerLabel = new Label(composite, SWT.BOLD);
        partnerLabel.setText("Trading Partner");
        partnerLabel.setAlignment(SWT.RIGHT);
        GridData partnerLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        partnerLabelGD.horizontalAlignment = SWT.LEFT;
        partnerLabel.setLayoutData(partnerLabelGD);

        // Read-only, so its text is either empty or one of the partner names. The selected name
        // becomes the suffix of every config key that is loaded or saved.
        final Combo partnerCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);

        for (int i=0;i<m_businesses.size();i++) {
            partnerCombo.add(m_businesses.get(i));
        }

        GridData partnerComboGD = new GridData();
        partnerComboGD.horizontalAlignment = SWT.RIGHT;
        partnerCombo.setLayoutData(partnerComboGD);

        // Shared by all tracked fields. Any text change marks the dialog dirty, including changes
        // made by code, such as a Browse result or the loading of a partner.
        ModifyListener modifyListener = new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                m_dirty = true;
            }
        };

        Label separator1 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData separator1GD = new GridData(GridData.FILL_HORIZONTAL);
        separator1GD.horizontalSpan = 2;
        separator1.setLayoutData(separator1GD);

        Label encryptLabel = new Label(composite, SWT.NONE);
        encryptLabel.setAlignment(SWT.CENTER);
        encryptLabel.setText("Encryption Settings");
        GridData encryptLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptLabelGD.horizontalSpan = 2;
        encryptLabel.setLayoutData(encryptLabelGD);

        Label encryptTypeLabel = new Label(composite, SWT.NONE);
        encryptTypeLabel.setText("Send Encryption Type:");
        GridData encryptTypeLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptTypeLabel.setLayoutData(encryptTypeLabelGD);

        // The listener further down reads this combo's text to decide whether the PGP fields or
        // the PKCS#7 fields are enabled; the combo itself stays disabled until a partner is
        // loaded.
        final Combo encryptTypeCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        encryptTypeCombo.add("");
        encryptTypeCombo.add("PGP");
        encryptTypeCombo.add("PKCS7");
        encryptTypeCombo.setEnabled(false);
        GridData encryptTypeComboGD = new GridData();
        encryptTypeComboGD.horizontalAlignment = SWT.RIGHT;
        encryptTypeCombo.setLayoutData(encryptTypeComboGD);
        // fieldKeyRoot is joined with the partner name to form the config key; fieldTypeDef is the
        // Config definition that save passes to CryptoConfigEntry.
        encryptTypeCombo.setData("fieldKeyRoot", "send_encrypt_type");
        encryptTypeCombo.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_type"));
        encryptTypeCombo.addModifyListener(modifyListener);

        m_fields.add(encryptTypeCombo);


        Label encryptPGPPublicKeyRingLabel = new Label(composite, SWT.NONE);
        encryptPGPPublicKeyRingLabel.setText("Public Keyring for PGP:");
        encryptPGPPublicKeyRingLabel.setAlignment(SWT.LEFT);
        GridData encryptPGPPublicKeyRingLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        // Spans both columns, so the path field and its Browse button sit on the next row; the -5
        // vertical indent below pulls that row up toward this label.
        encryptPGPPublicKeyRingLabelGD.verticalIndent = 15;
        encryptPGPPublicKeyRingLabelGD.horizontalSpan = 2;
        encryptPGPPublicKeyRingLabel.setLayoutData(encryptPGPPublicKeyRingLabelGD);

        final Text encryptPGPPublicKeyRingText = new Text(composite, SWT.BORDER);
        encryptPGPPublicKeyRingText.setEnabled(false);
        GridData encryptPGPPublicKeyRingTextGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPPublicKeyRingTextGD.verticalIndent = -5;
        encryptPGPPublicKeyRingTextGD.horizontalIndent = 10;
        encryptPGPPublicKeyRingTextGD.widthHint = 250;
        encryptPGPPublicKeyRingText.setLayoutData(encryptPGPPublicKeyRingTextGD);
        encryptPGPPublicKeyRingText.setData("fieldKeyRoot", "send_encrypt_pgp_public_keyring");
        encryptPGPPublicKeyRingText.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pgp_public_keyring"));
        encryptPGPPublicKeyRingText.addModifyListener(modifyListener);

        m_fields.add(encryptPGPPublicKeyRingText);

        final Button encryptPGPPublicKeyRingButton = new Button(composite, SWT.PUSH);
        encryptPGPPublicKeyRingButton.setText("Browse");
        GridData encryptPGPPublicKeyRingButtonGD = new GridData();
        encryptPGPPublicKeyRingButtonGD.verticalIndent = -5;
        encryptPGPPublicKeyRingButtonGD.heightHint = 30;
        encryptPGPPublicKeyRingButtonGD.horizontalAlignment = SWT.LEFT;
        encryptPGPPublicKeyRingButton.setLayoutData(encryptPGPPublicKeyRingButtonGD);
        encryptPGPPublicKeyRingButton.setEnabled(false);
        encryptPGPPublicKeyRingButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // getFileName is empty when the dialog is cancelled, so the field then keeps its
                // text. Otherwise the folder and the name are joined: for example, C:\keys and
                // pub.pkr give C:\keys\pub.pkr. Setting the text fires the shared listener and
                // marks the dialog dirty.
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Select a certificate");

                dialog.open();

                String fileName = dialog.getFileName();
                String filterPath = dialog.getFilterPath();

                if (fileName != null && fileName.length() > 0) {
                    encryptPGPPublicKeyRingText.setText(filterPath + File.separator + fileName);
                }
            }
        });

        Label encryptPGPKeyringUserid = new Label(composite, SWT.NONE);
        encryptPGPKeyringUserid.setText("Public Keyring User ID for PGP:");
        GridData encryptPGPKeyringUseridGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPKeyringUserid.setLayoutData(encryptPGPKeyringUseridGD);

        final Text encryptPGPKeyringUseridText = new Text(composite, SWT.BORDER);
        encryptPGPKeyringUseridText.setEnabled(false);
        GridData encryptPGPKeyringUseridTextGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPKeyringUseridText.setLayoutData(encryptPGPKeyringUseridTextGD);
        encryptPGPKeyringUseridText.setData("fieldKeyRoot", "send_encrypt_pgp_public_key_userid");
        encryptPGPKeyringUseridText.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pgp_public_key_userid"));
        encryptPGPKeyringUseridText.addModifyListener(modifyListener);

        m_fields.add(encryptPGPKeyringUseridText);

        Label encryptPGPAlgorithmLabel = new Label(composite, SWT.NONE);
        encryptPGPAlgorithmLabel.setText("Encryption Algorithm for PGP:");
        GridData encryptPGPAlgorithmLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPAlgorithmLabel.setLayoutData(encryptPGPAlgorithmLabelGD);

        final Combo encryptPGPAlgorithmCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        // The leading empty entry lets a partner with no stored algorithm show a blank selection;
        // save then writes the empty string.
        encryptPGPAlgorithmCombo.add("");
        encryptPGPAlgorithmCombo.add("TRIPLE_DES");
        encryptPGPAlgorithmCombo.add("BLOWFISH");
        encryptPGPAlgorithmCombo.setEnabled(false);
        GridData encryptPGPAlgorithmComboGD = new GridData();
        encryptPGPAlgorithmComboGD.horizontalAlignment = SWT.RIGHT;
        encryptPGPAlgorithmCombo.setLayoutData(encryptPGPAlgorithmComboGD);
        encryptPGPAlgorithmCombo.setData("fieldKeyRoot", "send_encrypt_pgp_algorithm");
        encryptPGPAlgorithmCombo.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pgp_algorithm"));
        encryptPGPAlgorithmCombo.addModifyListener(modifyListener);

        m_fields.add(encryptPGPAlgorithmCombo);

        Label encryptPGPMinKeySizeLabel = new Label(composite, SWT.NONE);
        encryptPGPMinKeySizeLabel.setText("Minimum Key Size for PGP:");
        GridData encryptPGPMinKeySizeLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPMinKeySizeLabel.setLayoutData(encryptPGPMinKeySizeLabelGD);

        // save writes the raw text of this field.
        final Text encryptPGPMinKeySize = new Text(composite, SWT.BORDER);
        encryptPGPMinKeySize.setEnabled(false);
        GridData encryptPGPMinKeySizeGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPGPMinKeySize.setLayoutData(encryptPGPMinKeySizeGD);
        encryptPGPMinKeySize.setData("fieldKeyRoot", "send_encrypt_pgp_min_key_size");
        encryptPGPMinKeySize.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pgp_min_key_size"));
        encryptPGPMinKeySize.addModifyListener(modifyListener);

        m_fields.add(encryptPGPMinKeySize);

        Label encryptPKCS7CertLabel = new Label(composite, SWT.NONE);
        encryptPKCS7CertLabel.setText("Public Certificate for PKCS#7:");
        encryptPKCS7CertLabel.setAlignment(SWT.LEFT);
        GridData encryptPKCS7CertLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPKCS7CertLabelGD.horizontalSpan = 2;
        encryptPKCS7CertLabelGD.verticalIndent = 15;
        encryptPKCS7CertLabel.setLayoutData(encryptPKCS7CertLabelGD);

        final Text encryptPKCS7CertPath = new Text(composite, SWT.BORDER);
        encryptPKCS7CertPath.setEnabled(false);
        GridData encryptPKCS7CertPathGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPKCS7CertPathGD.verticalIndent = -5;
        encryptPKCS7CertPathGD.horizontalIndent = 10;
        encryptPKCS7CertPathGD.widthHint = 250;
        encryptPKCS7CertPath.setLayoutData(encryptPKCS7CertPathGD);
        encryptPKCS7CertPath.setData("fieldKeyRoot", "send_encrypt_pkcs7_certificate");
        encryptPKCS7CertPath.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pkcs7_certificate"));
        encryptPKCS7CertPath.addModifyListener(modifyListener);

        m_fields.add(encryptPKCS7CertPath);

        final Button encryptPKCS7CertPathButton = new Button(composite, SWT.PUSH);
        encryptPKCS7CertPathButton.setText("Browse");
        GridData encryptPKCS7CertPathButtonGD = new GridData();
        encryptPKCS7CertPathButtonGD.verticalIndent = -5;
        encryptPKCS7CertPathButtonGD.heightHint = 30;
        encryptPKCS7CertPathButtonGD.horizontalAlignment = SWT.LEFT;
        encryptPKCS7CertPathButton.setLayoutData(encryptPKCS7CertPathButtonGD);
        encryptPKCS7CertPathButton.setEnabled(false);
        encryptPKCS7CertPathButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Works like the public keyring Browse handler, but fills the certificate path
                // field.
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Select a certificate");

                dialog.open();

                String fileName = dialog.getFileName();
                String filterPath = dialog.getFilterPath();

                if (fileName != null && fileName.length() > 0) {
                    encryptPKCS7CertPath.setText(filterPath + File.separator + fileName);
                }
            }
        });

        Label encryptPKCS7AlgorithmLabel = new Label(composite, SWT.NONE);
        encryptPKCS7AlgorithmLabel.setText("Encryption Algorithm for PKCS#7:");
        GridData encryptPKCS7AlgorithmLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPKCS7AlgorithmLabel.setLayoutData(encryptPKCS7AlgorithmLabelGD);

        final Combo encryptPKCS7AlgorithmCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        // Unlike the other combos, this one has no empty entry. A stored value of "" or an unknown
        // value therefore leaves its first entry, 3DES, selected, which is also what a blank value
        // means when sending.
        encryptPKCS7AlgorithmCombo.add("3DES");
        encryptPKCS7AlgorithmCombo.add("RC2");
        encryptPKCS7AlgorithmCombo.add("AES128");
        encryptPKCS7AlgorithmCombo.add("AES192");
        encryptPKCS7AlgorithmCombo.add("AES256");
        encryptPKCS7AlgorithmCombo.setEnabled(false);
        GridData encryptPKCS7AlgorithmComboGD = new GridData();
        encryptPKCS7AlgorithmComboGD.horizontalAlignment = SWT.RIGHT;
        encryptPKCS7AlgorithmCombo.setLayoutData(encryptPKCS7AlgorithmComboGD);
        encryptPKCS7AlgorithmCombo.setData("fieldKeyRoot", "send_encrypt_pkcs7_algorithm");
        encryptPKCS7AlgorithmCombo.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pkcs7_algorithm"));
        encryptPKCS7AlgorithmCombo.addModifyListener(modifyListener);

        m_fields.add(encryptPKCS7AlgorithmCombo);


        Label encryptPKCS7MinKeySizeLabel = new Label(composite, SWT.NONE);
        encryptPKCS7MinKeySizeLabel.setText("Minimum Key Size for PKCS#7:");
        GridData encryptPKCS7MinKeySizeLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPKCS7MinKeySizeLabel.setLayoutData(encryptPKCS7MinKeySizeLabelGD);

        final Text encryptPKCS7MinKeySize = new Text(composite, SWT.BORDER);
        encryptPKCS7MinKeySize.setEnabled(false);
        GridData encryptPKCS7MinKeySizeGD = new GridData(GridData.FILL_HORIZONTAL);
        encryptPKCS7MinKeySize.setLayoutData(encryptPKCS7MinKeySizeGD);
        encryptPKCS7MinKeySize.setData("fieldKeyRoot", "send_encrypt_pkcs7_min_key_size");
        encryptPKCS7MinKeySize.setData("fieldTypeDef", m_config.getCryptoFieldDef("send_encrypt_pkcs7_min_key_size"));
        encryptPKCS7MinKeySize.addModifyListener(modifyListener);

        m_fields.add(encryptPKCS7MinKeySize);

        Label separator2 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        GridData separator2GD = new GridData(GridData.FILL_HORIZONTAL);
        separator2GD.horizontalSpan = 2;
        separator2.setLayoutData(separator2GD);

        Label decryptLabel = new Label(composite, SWT.NONE);
        decryptLabel.setAlignment(SWT.CENTER);
        decryptLabel.setText("Decryption Settings");
        GridData decryptLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptLabelGD.horizontalSpan = 2;
        decryptLabel.setLayoutData(decryptLabelGD);

        Label decryptTypeLabel = new Label(composite, SWT.NONE);
        decryptTypeLabel.setText("Receive Decryption Type:");
        GridData decryptTypeLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptTypeLabel.setLayoutData(decryptTypeLabelGD);

        // The receive-side counterpart of the send type combo; its own listener below enables
        // either the PGP group or the PKCS#7 group of decryption fields.
        final Combo decryptTypeCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        decryptTypeCombo.add("");
        decryptTypeCombo.add("PGP");
        decryptTypeCombo.add("PKCS7");
        decryptTypeCombo.setEnabled(false);
        GridData decryptTypeComboGD = new GridData();
        decryptTypeComboGD.horizontalAlignment = SWT.RIGHT;
        decryptTypeCombo.setLayoutData(decryptTypeComboGD);
        decryptTypeCombo.setData("fieldKeyRoot", "receive_decrypt_type");
        decryptTypeCombo.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_type"));
        decryptTypeCombo.addModifyListener(modifyListener);

        m_fields.add(decryptTypeCombo);

        Label decryptPGPKeyringLabel = new Label(composite, SWT.NONE);
        decryptPGPKeyringLabel.setText("Secret Keyring for PGP Decryption:");
        GridData decryptPGPKeyringLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPGPKeyringLabelGD.verticalIndent = 15;
        decryptPGPKeyringLabelGD.horizontalSpan = 2;
        decryptPGPKeyringLabel.setLayoutData(decryptPGPKeyringLabelGD);

        final Text decryptPGPKeyringText = new Text(composite, SWT.BORDER);
        decryptPGPKeyringText.setEnabled(false);
        GridData decryptPGPKeyringTextGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPGPKeyringTextGD.horizontalIndent = 10;
        decryptPGPKeyringTextGD.verticalIndent = -5;
        decryptPGPKeyringText.setLayoutData(decryptPGPKeyringTextGD);
        decryptPGPKeyringText.setData("fieldKeyRoot", "receive_decrypt_pgp_keyring");
        decryptPGPKeyringText.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_pgp_keyring"));
        decryptPGPKeyringText.addModifyListener(modifyListener);

        m_fields.add(decryptPGPKeyringText);

        final Button decryptPGPKeyringButton = new Button(composite, SWT.PUSH);
        decryptPGPKeyringButton.setText("Browse");
        decryptPGPKeyringButton.setEnabled(false);
        GridData decryptPGPKeyringButtonGD = new GridData();
        decryptPGPKeyringButtonGD.horizontalAlignment = SWT.LEFT;
        decryptPGPKeyringButtonGD.verticalIndent = -5;
        decryptPGPKeyringButtonGD.heightHint = 30;
        decryptPGPKeyringButton.setLayoutData(decryptPGPKeyringButtonGD);
        decryptPGPKeyringButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Works like the other Browse handlers, but fills the secret keyring path field.
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Select a certificate");

                dialog.open();

                String fileName = dialog.getFileName();
                String filterPath = dialog.getFilterPath();

                if (fileName != null && fileName.length() > 0) {
                    decryptPGPKeyringText.setText(filterPath + File.separator + fileName);
                }
            }
        });

        Label decryptPGPPasswordLabel = new Label(composite, SWT.NONE);
        decryptPGPPasswordLabel.setText("PGP Secret Keyring Password:");
        GridData decryptPGPPasswordLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPGPPasswordLabel.setLayoutData(decryptPGPPasswordLabelGD);

        final Text decryptPGPPasswordText = new Text(composite, SWT.BORDER);
        decryptPGPPasswordText.setEnabled(false);
        GridData decryptPGPPasswordTextGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPGPPasswordText.setLayoutData(decryptPGPPasswordTextGD);
        // The echo character masks only what is shown. getText still returns the typed password,
        // which save writes to the config as it is.
        decryptPGPPasswordText.setEchoChar('*');
        decryptPGPPasswordText.setData("fieldKeyRoot", "receive_decrypt_pgp_password");
        decryptPGPPasswordText.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_pgp_password"));
        decryptPGPPasswordText.addModifyListener(modifyListener);

        m_fields.add(decryptPGPPasswordText);

        Label decryptPKCS7KeystoreLabel = new Label(composite, SWT.NONE);
        decryptPKCS7KeystoreLabel.setText("Decryption Keystore for PKCS#7:");
        GridData decryptPKCS7KeystoreLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7KeystoreLabelGD.horizontalSpan = 2;
        decryptPKCS7KeystoreLabelGD.verticalIndent = 15;
        decryptPKCS7KeystoreLabel.setLayoutData(decryptPKCS7KeystoreLabelGD);

        final Text decryptPKCS7KeystoreText = new Text(composite, SWT.BORDER);
        decryptPKCS7KeystoreText.setEnabled(false);
        GridData decryptPKCS7KeystoreTextGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7KeystoreTextGD.verticalIndent = -5;
        decryptPKCS7KeystoreTextGD.horizontalIndent = 10;
        decryptPKCS7KeystoreTextGD.widthHint = 250;
        decryptPKCS7KeystoreText.setLayoutData(decryptPKCS7KeystoreTextGD);
        decryptPKCS7KeystoreText.setData("fieldKeyRoot", "receive_decrypt_pkcs7_keystore");
        decryptPKCS7KeystoreText.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_pkcs7_keystore"));
        decryptPKCS7KeystoreText.addModifyListener(modifyListener);

        m_fields.add(decryptPKCS7KeystoreText);

        final Button decryptPKCS7KeystoreButton = new Button(composite, SWT.PUSH);
        decryptPKCS7KeystoreButton.setText("Browse");
        decryptPKCS7KeystoreButton.setEnabled(false);
        GridData decryptPKCS7KeystoreButtonGD = new GridData();
        decryptPKCS7KeystoreButtonGD.verticalIndent = -5;
        decryptPKCS7KeystoreButtonGD.heightHint = 30;
        decryptPKCS7KeystoreButtonGD.horizontalAlignment = SWT.LEFT;
        decryptPKCS7KeystoreButton.setLayoutData(decryptPKCS7KeystoreButtonGD);
        decryptPKCS7KeystoreButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Works like the other Browse handlers, but fills the keystore path field.
                FileDialog dialog = new FileDialog(shell, SWT.OPEN);
                dialog.setText("Select a certificate");

                dialog.open();

                String fileName = dialog.getFileName();
                String filterPath = dialog.getFilterPath();

                if (fileName != null && fileName.length() > 0) {
                    decryptPKCS7KeystoreText.setText(filterPath + File.separator + fileName);
                }
            }
        });

        Label decryptPKCS7PasswordLabel = new Label(composite, SWT.NONE);
        decryptPKCS7PasswordLabel.setText("PKCS#7 Secret Keyring Password:");
        GridData decryptPKCS7PasswordLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7PasswordLabel.setLayoutData(decryptPKCS7PasswordLabelGD);

        final Text decryptPKCS7PasswordText = new Text(composite, SWT.BORDER);
        decryptPKCS7PasswordText.setEnabled(false);
        GridData decryptPKCS7PasswordTextGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7PasswordText.setLayoutData(decryptPKCS7PasswordTextGD);
        decryptPKCS7PasswordText.setEchoChar('*');
        decryptPKCS7PasswordText.setData("fieldKeyRoot", "receive_decrypt_pkcs7_password");
        decryptPKCS7PasswordText.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_pkcs7_password"));
        decryptPKCS7PasswordText.addModifyListener(modifyListener);

        m_fields.add(decryptPKCS7PasswordText);

        Label decryptPKCS7AliasLabel = new Label(composite, SWT.NONE);
        decryptPKCS7AliasLabel.setText("Decryption Keystore Alias for PKCS#7:");
        GridData decryptPKCS7AliasLabelGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7AliasLabel.setLayoutData(decryptPKCS7AliasLabelGD);

        final Text decryptPKCS7AliasText = new Text(composite, SWT.BORDER);
        decryptPKCS7AliasText.setEnabled(false);
        GridData decryptPKCS7AliasTextGD = new GridData(GridData.FILL_HORIZONTAL);
        decryptPKCS7AliasText.setLayoutData(decryptPKCS7AliasTextGD);
        decryptPKCS7AliasText.setData("fieldKeyRoot", "receive_decrypt_pkcs7_alias");
        decryptPKCS7AliasText.setData("fieldTypeDef", m_config.getCryptoFieldDef("receive_decrypt_pkcs7_alias"));
        decryptPKCS7AliasText.addModifyListener(modifyListener);

        m_fields.add(decryptPKCS7AliasText);

        // Runs when the mouse is pressed on the combo, before a new item is picked. A Yes clears
        // m_dirty so the modify listener below loads the new partner; a No leaves m_dirty set, so
        // that listener reverts the selection.
        partnerCombo.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (m_dirty) {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    messageBox.setText("Confirmation");
                    messageBox.setMessage("You have not saved your changes.  Are you sure you want to change your partner?");

                    if (messageBox.open() == SWT.YES) {
                        m_dirty = false;
                    }
                }
            }
        });

        // load the stored values of the selected partner into all fields
        partnerCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                Combo temp = (Combo) e.widget;

                // Unsaved edits that a No to the prompt kept stay with the current partner.
                if (m_dirty) {
                    // Example: the user was on index 0, edited a field, picked index 2 and
                    // answered No; the combo is put back to index 0 and no values are loaded.
                    if (temp.getSelectionIndex() != m_currentPartnerSelection) {
                        temp.select(m_currentPartnerSelection);
                    }
                    return;
                }

                // Empty partner text loads nothing and disables both type combos.
                if (!temp.getText().equals("")) {
                    encryptTypeCombo.setEnabled(true);
                    decryptTypeCombo.setEnabled(true);

                    m_dirty = false;

                    String strTradingPartner = temp.getText();

                    for (int i=0;i < m_fields.size();i++) {
                        Widget widget = m_fields.get(i);

                        String keyRoot = (String) widget.getData("fieldKeyRoot");

                        // Example: key root send_encrypt_type and partner SIMULATORB give the key
                        // send_encrypt_type.SIMULATORB.
                        String key = keyRoot + "." + strTradingPartner;

                        String value = m_config.getValue(key);

                        // A key the config has never stored loads as empty, which blanks a text
                        // field; for a combo, the first item stays selected.
                        if (value == null) {
                            value = "";
                        }

                        if (widget instanceof Combo) {
                            Combo combo = (Combo) widget;

                            String[] items = combo.getItems();

                            // Selects the item that matches the stored value exactly. If no item
                            // matches, the first item stays selected.
                            combo.select(0);
                            for (int j=0;j<items.length;j++) {
                                if (value.equals(items[j])) {
                                    combo.select(j);
                                    break;
                                }
                            }
                        } else if (widget instanceof Text) {
                            ((Text) widget).setText(value);
                        }
                    }
                } else {
                    encryptTypeCombo.setEnabled(false);
                    decryptTypeCombo.setEnabled(false);
                }

                // Cleared after the loop because each setText above passed through the shared
                // modify listener and set the flag.
                m_dirty = false;
                // Remembered as the index to return to if a later switch is refused.
                m_currentPartnerSelection = temp.getSelectionIndex();
            }
        });

        // enabling/disabling fields is not a user change, so the dirty flag is restored afterwards
        encryptTypeCombo.addModifyListener(new ModifyListener() {

            // Maps the chosen send type to the group of fields that is enabled. Empty disables
            // both groups, PKCS7 enables only the PKCS#7 fields, and any other text, which in this
            // read-only combo can only be PGP, enables only the PGP fields. Disabled fields keep
            // their values, and save still writes them.
            public void modifyText(ModifyEvent e) {
                boolean wasDirty = m_dirty;

                Combo temp = (Combo) e.widget;

                if (temp.getText().equals("")) {
                    encryptPKCS7CertPath.setEnabled(false);
                    encryptPKCS7CertPathButton.setEnabled(false);
                    encryptPKCS7AlgorithmCombo.setEnabled(false);
                    encryptPKCS7MinKeySize.setEnabled(false);

                    encryptPGPPublicKeyRingText.setEnabled(false);
                    encryptPGPPublicKeyRingButton.setEnabled(false);
                    encryptPGPKeyringUseridText.setEnabled(false);
                    encryptPGPAlgorithmCombo.setEnabled(false);
                    encryptPGPMinKeySize.setEnabled(false);
                } else if (temp.getText().equals("PKCS7")) {
                    encryptPKCS7CertPath.setEnabled(true);
                    encryptPKCS7CertPathButton.setEnabled(true);
                    encryptPKCS7AlgorithmCombo.setEnabled(true);
                    encryptPKCS7MinKeySize.setEnabled(true);

                    encryptPGPPublicKeyRingText.setEnabled(false);
                    encryptPGPPublicKeyRingButton.setEnabled(false);
                    encryptPGPKeyringUseridText.setEnabled(false);
                    encryptPGPAlgorithmCombo.setEnabled(false);
                    encryptPGPMinKeySize.setEnabled(false);
                } else {
                    encryptPKCS7CertPath.setEnabled(false);
                    encryptPKCS7CertPathButton.setEnabled(false);
                    encryptPKCS7AlgorithmCombo.setEnabled(false);
                    encryptPKCS7MinKeySize.setEnabled(false);

                    encryptPGPPublicKeyRingText.setEnabled(true);
                    encryptPGPPublicKeyRingButton.setEnabled(true);
                    encryptPGPKeyringUseridText.setEnabled(true);
                    encryptPGPAlgorithmCombo.setEnabled(true);
                    encryptPGPMinKeySize.setEnabled(true);
                }

                m_dirty = wasDirty;
            }

        });

        decryptTypeCombo.addModifyListener(new ModifyListener() {
            // Makes the same three-way choice for the receive side; here the PGP group is the
            // secret keyring field, its Browse button and its password field.
            public void modifyText(ModifyEvent e) {

                boolean wasDirty = m_dirty;

                Combo temp = (Combo) e.widget;

                if (temp.getText().equals("")) {
                    decryptPKCS7KeystoreText.setEnabled(false);
                    decryptPKCS7KeystoreButton.setEnabled(false);
                    decryptPKCS7AliasText.setEnabled(false);
                    decryptPKCS7PasswordText.setEnabled(false);

                    decryptPGPKeyringText.setEnabled(false);
                    decryptPGPKeyringButton.setEnabled(false);
                    decryptPGPPasswordText.setEnabled(false);
                } else if (temp.getText().equals("PKCS7")) {
                    decryptPKCS7KeystoreText.setEnabled(true);
                    decryptPKCS7KeystoreButton.setEnabled(true);
                    decryptPKCS7AliasText.setEnabled(true);
                    decryptPKCS7PasswordText.setEnabled(true);

                    decryptPGPKeyringText.setEnabled(false);
                    decryptPGPKeyringButton.setEnabled(false);
                    decryptPGPPasswordText.setEnabled(false);
                } else {
                    decryptPKCS7KeystoreText.setEnabled(false);
                    decryptPKCS7KeystoreButton.setEnabled(false);
                    decryptPKCS7AliasText.setEnabled(false);
                    decryptPKCS7PasswordText.setEnabled(false);

                    decryptPGPKeyringText.setEnabled(true);
                    decryptPGPKeyringButton.setEnabled(true);
                    decryptPGPPasswordText.setEnabled(true);
                }

                m_dirty = wasDirty;
            }
        });

        FormData compositeFD = new FormData();
        // Leaves 10 pixels at the top, left and right, and 30 at the bottom, where the Save and
        // Exit row sits.
        compositeFD.top = new FormAttachment(0, 10);
        compositeFD.left = new FormAttachment(0, 10);
        compositeFD.right = new FormAttachment(100, -10);
        compositeFD.bottom = new FormAttachment(100, -30);

        scrolledComposite.setLayoutData(compositeFD);

        Button saveButton = new Button(shell, SWT.PUSH);
        saveButton.setText("Save");
        FormData saveButtonFD = new FormData();
        saveButtonFD.top = new FormAttachment(scrolledComposite, 5);
        // Save spans 100 pixels ending 105 from the right edge, and Exit runs from Save's right
        // edge to 5 from the right, so it is also 100 wide. In a 600-pixel-wide client area, Save
        // covers 395 to 495 and Exit covers 495 to 595.
        saveButtonFD.left = new FormAttachment(100, -205);
        saveButtonFD.right = new FormAttachment(100, -105);
        saveButtonFD.bottom = new FormAttachment(100, -5);
        saveButton.setLayoutData(saveButtonFD);

        Button exitButton = new Button(shell, SWT.PUSH);
        exitButton.setText("Exit");
        FormData exitButtonFD = new FormData();
        exitButtonFD.top = new FormAttachment(scrolledComposite, 5);
        exitButtonFD.left = new FormAttachment(saveButton, 0);
        exitButtonFD.right = new FormAttachment(100, -5);
        exitButtonFD.bottom = new FormAttachment(100, -5);
        exitButton.setLayoutData(exitButtonFD);



        // The minimum size is computed once from the form's preferred size, so the scrollbars
        // appear whenever the window is smaller than all the rows. The expand flags stretch the
        // form when the window is larger.
        scrolledComposite.setContent(composite);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // scrolls the activated control into view
        Listener listener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                Control child = (Control) e.widget;
                Rectangle bounds = child.getBounds();
                Rectangle area = scrolledComposite.getClientArea();
                Point origin = scrolledComposite.getOrigin();
                // The first two checks scroll back when the control lies above or to the left of
                // the view. Example for the later checks: origin.y is 0, the visible height is 500
                // and a control sits at y 620 with height 30; since 0 + 500 < 650, origin.y
                // becomes 150 and the control's bottom lines up with the bottom of the view.
                if (origin.x > bounds.x) origin.x = Math.max(0, bounds.x);
                if (origin.y > bounds.y) origin.y = Math.max(0, bounds.y);
                if (origin.x + area.width < bounds.x + bounds.width) origin.x = Math.max(0,  bounds.x + bounds.width - area.width);
                if (origin.y + area.height < bounds.y + bounds.height) origin.y = Math.max(0, bounds.y + bounds.height - area.height);

                scrolledComposite.setOrigin(origin);
            }
        };

        // Every direct child of the form gets the listener. Their bounds are relative to the form,
        // which is the same coordinate space as the scroll origin.
        Control[] controls = composite.getChildren();
        for (int i=0;i < controls.length;i++) {
            controls[i].addListener(SWT.Activate, listener);
        }

        // On success this clears m_dirty and reports it. On failure nothing is shown and m_dirty
        // stays set, so the exit prompts still appear. In either case the default button then
        // moves to Exit.
        saveButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The partner text is passed on unchanged; when it is empty, every key ends with a
                // bare dot.
                if (save(partnerCombo.getText())) {
                    m_dirty = false;

                    MessageBox messageBox = new MessageBox(shell, SWT.OK);
                    messageBox.setText("Success");
                    messageBox.setMessage("Encryption settings successfully saved");
                    messageBox.open();
                }

                shell.setDefaultButton(exitButton);
                partnerCombo.setEnabled(true);
            }
        });

        exitButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Disposing the shell does not send a shellClosed event, so this handler asks its
                // own question instead of relying on the close listener.
                if (m_dirty) {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    messageBox.setText("Confirmation");
                    messageBox.setMessage("Are you sure you would like to exit without saving?");

                    if (messageBox.open() == SWT.NO) {
                        return;
                    }
                }

                shell.dispose();
            }
        });

        shell.addShellListener(new ShellAdapter() {
            // Handles the title-bar close; setting doit to false after a No keeps the shell open
            // with its edits.
            public void shellClosed(ShellEvent e) {
                if (m_dirty) {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    messageBox.setText("Confirmation");
                    messageBox.setMessage("Are you sure you would like to exit without saving?");

                    if (messageBox.open() == SWT.NO) {
                        e.doit = false;
                    }
                }
            }
        });

        // Pressing Enter in the window triggers Save until a save moves the default button to
        // Exit.
        shell.setDefaultButton(saveButton);

        shell.open();

        // Dispatches pending events and sleeps when none remain, returning once Exit or the close
        // button has disposed the shell.
        while(!shell.isDisposed()) {
            if (!m_display.readAndDispatch()) {
                m_display.sleep();
            }
        }
    }

    /**
     * Writes every tracked field for the given partner into the config, then returns whatever
     * persist reports. Whether a field is enabled does not matter, so values in a disabled group
     * are saved too.
     */
    protected boolean save(String strTradingPartner) {
        boolean success = false;

        for (int i=0;i<m_fields.size();i++) {
            Widget temp = m_fields.get(i);

            String keyRoot = (String) temp.getData("fieldKeyRoot");
            // The key is built the same way as when a partner is loaded, so each saved value can
            // be read back into the same widget.
            String key = keyRoot + "." + strTradingPartner;

            String value = null;
            if (temp instanceof Combo) {
                value = ((Combo) temp).getText();
            } else if (temp instanceof Text) {
                value = ((Text) temp).getText();
            }

            // A value is set for each Combo and each Text, the only widget types in m_fields; a
            // widget of any other type would be skipped here.
            if (value != null) {
                // Each entry carries the raw value, the partner name and the Element definition
                // that draw attached to the widget.
                CryptoConfigEntry newEntry = new CryptoConfigEntry(
                        value,
                        strTradingPartner,
                        (Element) temp.getData("fieldTypeDef")
                );

                m_config.setValue(key, value, newEntry);
            }
        }

        // Only this call decides the result; the setValue calls above report nothing back.
        success = m_config.persist();

        return success;
    }

    /**
     * Demo entry point with three fixed partner names. The Config is loaded and given its partner
     * list and its crypto fields before draw, which reads a field definition for every widget it
     * builds.
     */
    public static void main(String[] args) throws Exception {
        Display display = new Display();

        CryptoConfigDialog dialog = new CryptoConfigDialog(display);

        ArrayList<String> businesses = new ArrayList<String>();
        businesses.add("SIMULATORD");
        businesses.add("SIMULATORB");
        businesses.add("SIMULATORC");
        dialog.setBusinesses(businesses);
        Config config = new Config(display, null);
        config.load();
        config.setBusinesses(businesses);
        config.loadCryptoFields();
        dialog.setConfig(config);

        dialog.draw();
    }
}
