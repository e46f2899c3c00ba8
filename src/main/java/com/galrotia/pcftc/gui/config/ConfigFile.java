/*
 * Loads and saves a key=value properties file that may be stored encrypted, marked by a four-byte
 * header ahead of symmetric-cipher output. open reads the file into m_config, decrypting with a
 * password obtained from the parent Config and asking again after each failed decryption; getValue
 * and setValue then work on that in-memory map. save rewrites the file line by line, keeping blank
 * lines, comments and key order from the existing file while substituting current values and
 * appending new keys. It then writes either plain text or, when secure, an encrypted copy through
 * a temporary file. The header on disk decides how a file is read, while m_secure decides how it
 * is written.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.common.crypto.PKCS7.CryptoUtil;
import com.galrotia.common.crypto.PKCS7.SymmetricAlgorithmException;
import com.galrotia.pcftc.PasswordUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ConfigFile {

	/**
	 * Null until open runs; getValue, setValue and save all dereference it, so open must be called
	 * first.
	 */
	private Properties m_config = null;
	protected String m_defaultConfigPath = "../config/PCFTC.ini";	// default file
	protected String m_filePath = m_defaultConfigPath;				// actual file path
	/**
	 * Cached password used both to decrypt and to re-encrypt; when null it is requested from the
	 * parent, and a null answer from the parent aborts the read or save.
	 */
	protected String m_password = null;
	/**
	 * Takes the place of m_password at the next secure save and is then cleared, so the file is
	 * re-encrypted under the new password once.
	 */
	protected String m_newPassword = null;
	/**
	 * Set by setValue and setDirty; nothing in this class reads it.
	 */
	protected boolean m_dirty = false;
	/**
	 * Becomes true only after an existing file was loaded without an exception.
	 */
	protected boolean m_initialized = false;
	protected boolean m_secure = false;
	protected Config m_parent = null;

	public ConfigFile(Config parent) {
		m_parent = parent;
	}

	// Setters/Getters
	public void setNewPassword(String password) {
		m_newPassword = password;
	}

	public void setFilePath(String filePath) {
		m_filePath = filePath;
	}

	public String getValue(String key) {
		return m_config.getProperty(key);
	}

	public void setValue(String key, String value) {
		m_dirty = true;
		m_config.setProperty(key, value);
	}

	public void setDirty(boolean dirty) {
		m_dirty = dirty;
	}

	public void secure(boolean secure) {
		m_secure = secure;
	}

	public boolean isSecure() {
		return m_secure;
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	public void open() {
		File propsFile = null;

			m_config = new PCFTCProperties();

		// Read the properties file
		propsFile = new File(m_filePath);
		if (propsFile.exists()) {
			InputStream isConfig = null;
			byte baConfigClear[];

			try {
				isConfig = new FileInputStream(propsFile);

				// The header check opens the file on its own stream, so this stream still starts
				// at byte zero; that is why the header is skipped below.
				if (isConfigFileEncrypted()) {
					// An encrypted file on disk switches the instance to secure, so later saves
					// also encrypt.
					m_secure = true;
					if (m_password == null) {
						m_password = m_parent.getPassword();
					}
					if (m_password == null) {
						return;
					}
					// skip the file header
					isConfig.read(new byte["ZZZ.".length()]);

					// Decrypt the string into the clear text.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					CryptoUtil.streamToStream(isConfig, baos);
					byte[] baConfigEncrypted = baos.toByteArray();
					baConfigClear = null;
					// Loops until decryption succeeds. Each failure shows an error dialog, clears
					// the parent's password and asks the parent again. A null answer leaves
					// through the return, so m_initialized stays false.
					do {
						try {
							if (m_password == null) {
								return;
							}
							baConfigClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, m_password, Cipher.DECRYPT_MODE);
						}
						catch (SymmetricAlgorithmException ex) {
							Shell shell = new Shell(m_parent.m_display);
							MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
							messageBox.setText("Invalid password.");
							messageBox.setMessage("Invalid decryption password entered.  Please try again or cancel.");
							messageBox.open();
							shell.dispose();
							m_parent.setPassword(null);
							m_password = m_parent.getPassword();
						}
					}
					while (baConfigClear == null);
					// Properties.load below then reads the decrypted bytes instead of the file.
					isConfig = new ByteArrayInputStream(baConfigClear);
				}
				m_config.load(isConfig);

				m_initialized = true;
			}
			catch (Exception e) {
				// Any read or decrypt error leaves m_initialized false, and the map may be empty
				// or partly loaded.
				e.printStackTrace();
			}
			finally {
				if (isConfig != null) {
					try {
						isConfig.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public Properties getConfig() {
		return m_config;
	}

	public boolean save() {
		boolean success = false;

		// Works on a copy so each key can be removed once it has been matched against an existing
		// line; whatever remains afterwards counts as a new key.
		Properties tempProperties = (Properties) m_config.clone();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream baosEncr = new ByteArrayOutputStream();
		BufferedReader bReader = null;
		FileOutputStream fos = null;

		// The existing file is read only for its layout, because its values are replaced by the
		// current ones.
		if (isConfigFileEncrypted()) {
			try {
				File propsFile = new File(m_filePath);
				if (m_password == null) {
					m_password = m_parent.getPassword();
				}
				if (m_password == null) {
					return false;
				}
				InputStream isConfig = new FileInputStream(propsFile);
				// skip the file header
				isConfig.read(new byte["ZZZ.".length()]);

				// Decrypt the string into the clear text.
				CryptoUtil.streamToStream(isConfig, baosEncr);
				byte[] baConfigEncrypted = baosEncr.toByteArray();
				byte[] baConfigClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, m_password, Cipher.DECRYPT_MODE);

				isConfig = new ByteArrayInputStream(baConfigClear);

				bReader = new BufferedReader(new InputStreamReader(isConfig));
			}
			catch (Exception e) {
			}
		}
		else {
			try {
				bReader = new BufferedReader(new FileReader(m_filePath));
			}
			catch (Exception e) {
				// A file not written yet has no layout to keep.
				if (!new File(m_filePath).exists()) {
					bReader = new BufferedReader(new StringReader(""));
				}
			}
		}

		try {
			String line = bReader.readLine();

			while (line != null) {
				String tempLine = line.trim();
				// A blank line is kept as a bare newline, and a comment line is copied verbatim.
				if (tempLine.length() == 0) {
					baos.write("\n".getBytes());
				}
				else if (tempLine.startsWith("#")) {
					baos.write((line + "\n").getBytes());
				}
				else {
					int index = tempLine.indexOf('=');
					// Example: the line "  timeout = 30" yields key "timeout"; if the copy holds
					// "45", the line is rewritten as "timeout=45", otherwise the original line is
					// kept. A line with no '=', or with '=' as its first character, is copied
					// unchanged.
					if (index > 0) {
						String key = tempLine.substring(0, index);
						key = key.trim();
						String property = (String) tempProperties.remove(key);
						if (property != null) {
							baos.write((key + "=" + property + "\n").getBytes());
						}
						else {
							baos.write((line + "\n").getBytes());
						}
					}
					else {
						baos.write((line + "\n").getBytes());
					}
				}

				line = bReader.readLine();
			}
			bReader.close();

			// Save any new properties that were not already specified
			Set keys = tempProperties.keySet();
			Iterator iterator = keys.iterator();
			// Two blank lines separate appended keys from the kept content; the keys come out in
			// the Properties hash order, not in insertion order.
			if (iterator.hasNext()) {
				baos.write("\n\n".getBytes());
			}
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String property = tempProperties.getProperty(key);
				baos.write((key + "=" + property + "\n").getBytes());
			}

			// For secure files the expiration setting is appended after all other lines, framed by
			// PasswordUtil.CRLF.
			if (m_secure) {
				// add the password expiration date
				String expirationDate = m_config.getProperty("expirationDate4Password");
				String expirationDateSetting = "expirationDate4Password=" + expirationDate;
				baos.write(PasswordUtil.CRLF.getBytes());
				baos.write(expirationDateSetting.getBytes());
				baos.write(PasswordUtil.CRLF.getBytes());
			}

			byte[] baConfigClear = baos.toByteArray();

			if (m_secure) {
				success = saveSecure(baConfigClear);
			}
			else { // not secure
				// A plain save drops the cached password both here and in the parent, so a later
				// secure save has to ask for it again.
				m_password = null;
				m_parent.setPassword(null);

				// The plain file is overwritten directly, without a temporary file.
				fos = new FileOutputStream(m_filePath, false); // not append
				fos.write(baConfigClear);
				success = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (bReader != null) {
				try {
					bReader.close();
					bReader = null;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	} // save

	/**
	 * Returns true only when the encrypted bytes decrypt back to the same MD5 and the temporary
	 * file has replaced the target.
	 */
	protected boolean saveSecure(byte[] baConfigClear) {
    	boolean success = false;

        // A pending new password is consumed here and takes effect for this and later saves.
        if (m_newPassword != null) {
        	m_password = m_newPassword;
        	m_newPassword = null;
        }
        if (m_password == null) {
        	m_password = m_parent.getPassword();
        }
        if (m_password == null) {
            return false;
        }
        try { // encrypt
        	// The MD5 of the clear bytes is compared with the MD5 after a decrypt of the cipher
        	// text, so the file is written only if it reads back correctly with the same password.
        	String strMD5 = CryptoUtil.calcMD5(baConfigClear);
            byte[] baConfigEncrypted = CryptoUtil.doSymmetricAlgorithm(baConfigClear, m_password, Cipher.ENCRYPT_MODE);

            // verify encrypted data
            baConfigClear = CryptoUtil.doSymmetricAlgorithm(baConfigEncrypted, m_password, Cipher.DECRYPT_MODE);
            if (strMD5.equals(CryptoUtil.calcMD5(baConfigClear))) {

            	// The data goes to a sibling ".tmp" file first; the target is deleted and the
            	// temporary file renamed over it only when the temporary file exists and is not
            	// empty.
            	File fileConfigFileTemp = new File(m_filePath + ".tmp");
                FileOutputStream fos = new FileOutputStream(fileConfigFileTemp);
                // write file header
                fos.write("ZZZ.".getBytes());
                InputStream isEnc = new ByteArrayInputStream(baConfigEncrypted);
                CryptoUtil.streamToStream(isEnc, fos);
                if (fileConfigFileTemp != null && fileConfigFileTemp.exists() &&
                		fileConfigFileTemp.length() > 0 && m_filePath != null) {
		            File fileTargetFile = new File(m_filePath);
		            if (fileTargetFile.exists()) {
		            	// If the delete or the rename fails, success stays false and the temporary
		            	// file remains on disk.
		            	if (fileTargetFile.delete()) {
			            	if (fileConfigFileTemp.renameTo(fileTargetFile)) {
				            	System.out.println("Success securing setup file!");
			            		success = true;
				            }
		            	}
		            }
		            else {
		            	if (fileConfigFileTemp.renameTo(fileTargetFile)) {
			            	System.out.println("Success securing setup file!");
		            		success = true;
			            }
		            }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return success;
	} // saveSecure

	/**
	 * Reads the first four bytes and compares them with the header marker. A missing file counts
	 * as not encrypted and prints nothing, and a file shorter than four bytes never matches.
	 */
	protected boolean isConfigFileEncrypted() {
		boolean bIsConfigFileEncrypted = false;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(m_filePath);
			byte[] ba = new byte["ZZZ.".length()];
			fis.read(ba);
			String header = new String(ba);
			if (header.equals("ZZZ.")) {
				bIsConfigFileEncrypted = true;
			}
		}
		catch (FileNotFoundException ex) {
		    // silent
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException e) {
				}
			}
		}

		return bIsConfigFileEncrypted;
	}

} // ConfigFile
