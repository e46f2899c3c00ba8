/*
 * Replaces Properties.load with a simple line parser. Each non-blank line not starting with # is
 * split at its first '='. Key and value are trimmed and stored only when both are non-empty.
 */
package com.galrotia.pcftc.gui.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PCFTCProperties extends Properties {

	/**	The serial version UID */
	private static final long serialVersionUID = 1L;
	
	public void load(InputStream strmInpt) throws IOException {
		BufferedReader brRead = null;
		
		try {
			// Uses the platform default charset, and escapes and continued lines are not handled.
			brRead = new BufferedReader(new InputStreamReader(strmInpt));
			String strRow = null;		
			
			while((strRow = brRead.readLine()) != null) {
				if (strRow.trim().length() > 0){
					// A # after leading spaces does not mark a comment, because the untrimmed line
					// is checked.
					if (strRow.charAt(0) != '#'){
						int iIdx = strRow.indexOf('=');
						if (iIdx != -1) {
							String strKey = strRow.substring(0, iIdx);
							String strValue = null;
							// Example: "a=b=c" stores key a with value "b=c", while "a= " trims to
							// an empty value and is skipped.
							if (iIdx+1 < strRow.length()){
								strValue = strRow.substring(iIdx+1, strRow.length());
								if (strKey != null && strKey.trim().length() > 0 &&
										strValue != null && strValue.trim().length() > 0){
									strKey = strKey.trim();
									strValue = strValue.trim();
									setProperty(strKey, strValue);	
								}
							}
						}
					}
				}
			}		
		} finally {
			// Closing the reader also closes the caller's stream.
			if (brRead != null)
				brRead.close();
		}
	}
}
