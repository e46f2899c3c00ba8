/*
 * Holds application settings as string key/value properties tied to one file, by default a path
 * relative to the working directory. open must run before getValue, setValue, getConfig or save,
 * because it creates the property table they use. It loads the file if present and then marks the
 * object initialized. setValue sets a dirty flag that only setDirty clears, and save rewrites the
 * whole file from the current table.
 */
package com.galrotia.pcftc.gui.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/** The GUI configuration data */
public class GUIConfig {
	private Properties m_config = null;

	protected static final String m_defaultConfigPath = "../config/PCFTC.ini";
	protected String m_filePath = m_defaultConfigPath;
	protected boolean m_dirty = false;
	protected boolean m_initialized = false;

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

	public boolean isInitialized() {
		return m_initialized;
	}

	public void open() {
		m_config = new PCFTCProperties();
		try (FileInputStream fis = new FileInputStream(m_filePath)) {
			m_config.load(fis);
		} catch (FileNotFoundException ex) {
			// a file not written yet starts empty
		} catch (Exception ex) {
			// Other read errors are printed, the table keeps whatever was loaded so far, and the
			// object is still marked initialized.
			ex.printStackTrace();
		}
		m_initialized = true;
	}

	public Properties getConfig() {
		return m_config;
	}

	public boolean save() {
		boolean success = false;

		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(m_filePath, false);

			Set<Object> keys = m_config.keySet();
			Iterator<Object> iterator = keys.iterator();

			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String property = m_config.getProperty(key);

				// Each entry is written as key=value plus a blank line, in the hash table's order
				// and in the platform default charset.
				fos.write((key + "=" + property + "\n\n").getBytes());
			}

			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// fos stays null when opening the file threw, so there is nothing to close.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}
}
