/*
 * Turns configuration entries whose keys start with "send_encrypt_" into EncryptOptions objects
 * kept in hmCrypto. Each object is stored under the lowercased "send_encrypt_" plus the part of
 * the key after its dot. loadSendEncryptOptions walks the map and hands each matching entry to
 * processEncryptOption, which creates or reuses the options object and feeds it the property. The
 * first failure stops the walk and appends its message to the caller's buffer.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.cryptoptions.EncryptOptions;
import com.galrotia.pcftc.cryptoptions.Options;
import com.galrotia.pcftc.gui.util.MessageLocalizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Loads the crypto configuration entries into the options hash map.
 */ 

public class CryptoConfigLoader {
	protected static final String PKCS7 = "pkcs7";
	protected static final String PGP = "pgp";
	protected HashMap<String, Options> hmCrypto = new HashMap<String, Options>(); 
    protected Map<String,ConfigEntry> m_config = null;
	protected MessageLocalizer m_localizer = new MessageLocalizer();
	protected String m_fileSeparator = System.getProperty("file.separator");

    public CryptoConfigLoader(Map<String,ConfigEntry> config) {
        m_config = config;
    }
	
    public boolean loadSendEncryptOptions(StringBuffer sbCallerReturnMsg) {
    	boolean retVal = true;
    	StringBuffer sbAppendMsg = new StringBuffer("");
    	String strNextKey = "";
		
    	Iterator<String> configIter = m_config.keySet().iterator();
    	while (configIter.hasNext()) {
    		strNextKey = configIter.next();
    		// Other keys are skipped; keys are visited in the map's iteration order, which
    		// therefore decides which failure is reported.
    		if (!strNextKey.startsWith("send_encrypt_")) {
    			continue;
    		}
			ConfigEntry nextEntry = m_config.get(strNextKey);
			if (nextEntry != null) {
				if (!processEncryptOption(strNextKey, nextEntry.getValue(), sbAppendMsg)) {
					// The generic message is used only when processing left no detail of its own.
					if (sbAppendMsg.length() == 0) {
						sbAppendMsg.append("Failure processing encrypt setting: " + strNextKey + " = " + nextEntry.getValue() + ".");
					}
					sbCallerReturnMsg.append(sbAppendMsg);
					retVal = false;
					break;
				}
			}
    	}
    	return retVal;
    }

	/**
	 * Returns true for names without the prefix; several keys that share the part after the dot
	 * feed the same options object.
	 */
	protected boolean processEncryptOption(String name, String value, StringBuffer sbCallerReturnMsg) {
		boolean retVal = true;
		
    	if (name.startsWith("send_encrypt_")) {
    	 	try {
    	 		String strTP = getTPFromPropKey(name);
    	 		String strKey = "send_encrypt_" + strTP;
    	 		StringBuffer sbAppendMsg = new StringBuffer("");
				EncryptOptions eno = (EncryptOptions) hmCrypto.get(strKey.toLowerCase());
				// A new options object is stored only after its first property succeeds, so a
				// failed first property leaves no entry in the map.
				if (eno == null) {
					eno = new EncryptOptions();
					if (eno.processProp(name, value, null, sbAppendMsg)) {
						hmCrypto.put(strKey.toLowerCase(), eno);
					}
					else {
						if (sbAppendMsg.length() > 0) {
							sbCallerReturnMsg.append(sbAppendMsg);
						}
						retVal = false;
					}
				}
				else if (!eno.processProp(name, value, null, sbAppendMsg)) {
					if (sbAppendMsg.length() > 0) {
						sbCallerReturnMsg.append(sbAppendMsg);
					}
					retVal = false;
				}
			}
			catch (Exception e) {
				// Any exception counts as a failure and adds no message.
				retVal = false;
			}
    	}
    	return retVal;
	}

	/**
	 * Example: "send_encrypt_x.partA" gives "partA". A key with no dot or with more than one dot
	 * gives null, which turns the map key into "send_encrypt_null".
	 */
	protected static String getTPFromPropKey(String strPropKey) {
		String strTP = null;
		String[] parts = strPropKey.split("\\.");
		if (parts.length == 2) {
			strTP = parts[1];
		}
		return strTP;
	}

	
	public HashMap<String, Options> getEncryptOptionsMap() {
		return hmCrypto;
	}

}
