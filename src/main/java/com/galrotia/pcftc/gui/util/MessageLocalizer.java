package com.galrotia.pcftc.gui.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Utility class to hide localized constants and message placeholders.
 */
public class MessageLocalizer
{
	public static Locale locale = Locale.getDefault();
	/**
	 * Loaded once, with the locale current at class load, so later changes to locale do not reload
	 * it.
	 */
	public static ResourceBundle messages = ResourceBundle.getBundle("PCFTC", locale); 
	
	
	/**
	 * Return a formatted message from the message bundle.
	 * 
	 * @param messageKey - key into the resource file to find the target message.
	 * @param args - any parameters this message uses.  If null, none are used.
	 * 
	 * @return - message with the parameters substituted.
	 */
	public String getLocalizedMsg(String messageKey, Object[] args)
	{

		// An unknown key throws MissingResourceException; there is no fallback text.
		String pattern = messages.getString(messageKey);
		MessageFormat msgFormat = new MessageFormat(pattern);
		// With null args, placeholders such as {0} stay in the output as written. Every message is
		// also printed to standard output.
		String output = msgFormat.format(args);
		System.out.println(output);
		return output;
	}
	
	public void main(String[] args)
	{
		MessageLocalizer ml = new MessageLocalizer();
		String testString = ml.getLocalizedMsg("encryption_config_error_no_encryption_type", new Object[]{"howdy", "doody"});

		System.out.println(testString);

		String testString2 = ml.getLocalizedMsg("pkcs7_encrypt_options_invalid_algorithm_missing", null);

		System.out.println(testString2);

		
	}
}
