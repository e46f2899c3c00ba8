package com.galrotia.pcftc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

/**
 * Static checks for password strength and for a 90-day expiry kept as a yyyy-MM-dd string. Nothing
 * is shared between calls; each call creates its own formatter.
 */
public class PasswordUtil
{
	/**
		Passwords must meet the following conditions:
		Password must be a minimum of 8 characters long.
		Password must not exceed a maximum of 15 characters.
		Password must include at least one character from three of the four character categories below:
		  Upper case (A-Z)
		  Lower case (a-z)
		  Digits (0-9)
		  Symbols ` ~ ! @ # $ % ^ & * ( ) _ + - = { } [ ] \ | : ; " ' < > , . ? /
		Password must not include common character sequences.
		  For the character sequence test, only strict ascending sequences of four characters or more are rejected.
		  For example a "strict" no four-character sequence rule would not allow "abcd" or "bcde".
		  It would allow "cabd" and other sequences where the four characters are not in alphabetic sequence.
		Password cannot contain spaces (or other white space characters).
		Password cannot contain control characters.
		Password must not include the FTA login from the configuration file.
		Password must not include the FTA password from the configuration file.
		Password must be changed every 90 days.
	 */
	public static final Integer PASSWORD_SIZE_MINIMUM = 8;
	public static final Integer PASSWORD_SIZE_MAXIMUM = 15;
	/**
	 * Characters that count as the symbol category. Space is not among them, so it falls through
	 * to the whitespace test.
	 */
	public static final String SYMBOL_CHARACTERS = "!@#$%^&*()_-+=|]}[{';:/?.>,<`~\"\\";
	public static final Integer SEQUENCE_LENGTH = 4;   // The length of a sequence to consider an error.
	/**
	 * Sequences are matched case-insensitively and only forward: "abcd" and "ABcd" fail, "dcba"
	 * does not.
	 */
	public static final String ALPHABET_SEQUENCE = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Ends with 0 again so that the wrap-around run "7890" is also caught.
	 */
	public static final String NUMERIC_SEQUENCE = "01234567890";
	public static final String KEYBOARD_ROW1_SEQUENCE = "qwertyuiop";
	public static final String KEYBOARD_ROW2_SEQUENCE = "asdfghjkl";
	public static final String KEYBOARD_ROW3_SEQUENCE = "zxcvbnm";
	/**
	 * Platform line separator, so the rules text uses "\r\n" on Windows and "\n" elsewhere.
	 */
	public static final String CRLF = System.getProperty("line.separator");
	
	
	/*
	 *    PASSWORD EXPIRATION 
	 */
	public static final Integer PASSWORD_NOT_EXPIRED = 0;
	public static final Integer PASSWORD_EXPIRES_SOON = 1;
	public static final Integer PASSWORD_EXPIRED = -1;
	/**
	 * 24 h in milliseconds, 86,400,000; it is a long so that day counts multiplied by it do not
	 * overflow int.
	 */
	public static final Long MILLISECONDS_IN_DAY = (60L * 60L * 24L * 1000L);
	
	protected static final String EXPIRATION_DATE_FORMAT = "yyyy-MM-dd";
	
	
	// This method validates a password. It returns a String of all of the validation errors if
	// there was an error, or null if the password passed validation.
	public static String validatePassword (L7dLogger logger, String password, String ftaLogin, String ftaPassword)
	{
		StringBuilder message = null;
		ResourceBundle resourceBundle = null;
		char c = ' ';
		boolean foundUpper = false;
		boolean foundLower = false;
		boolean foundDigit = false;
		boolean foundSymbol = false;
		boolean foundControl = false;
		boolean foundSpace = false;
		boolean foundUnknown = false;
		int categoryCount = 0;
		String ucPassword = null;
		String ucFtaLogin = null;
		String ucFtaPassword = null;
		boolean foundSame = false;
		
		// logger and password must be non-null. ftaLogin and ftaPassword are upper-cased below
		// without a check, so they must be non-null too. Every failed rule is collected, not just
		// the first.
		if (logger == null)
			throw new NullPointerException ("Logger argument is null");
		if (password == null)
			throw new NullPointerException ("Password argument is null");
		
		message = new StringBuilder();
		// Error texts come from the logger's bundle, so every key used below must exist there or
		// getString throws MissingResourceException.
		resourceBundle = logger.getResourceBundle();
		
		// Verify the length is between the min/max.
		if (password.length() < PASSWORD_SIZE_MINIMUM)
			appendResourceStringToMessage (message, resourceBundle, "password_under_minimum_length");
		if (password.length() > PASSWORD_SIZE_MAXIMUM)
			appendResourceStringToMessage (message, resourceBundle, "password_over_maximum_length");
		
		// Scan through the password characters and verify the character categories and control/whitespace.
		for (int i = 0; i < password.length(); i++)
		{
			c = password.charAt(i);
			
			// A character is counted once, in the first branch it matches. Tab and newline are ISO
			// controls, so they are reported as control, not whitespace. isUpperCase, isLowerCase
			// and isDigit also accept non-ASCII letters and digits.
			if (Character.isUpperCase (c)) {
				foundUpper = true;
			} else if (Character.isLowerCase (c)) {
				foundLower = true;
			} else if (Character.isDigit (c)) {
				foundDigit = true;
			} else if (SYMBOL_CHARACTERS.indexOf (c) >= 0) {
				foundSymbol = true;
			} else if (Character.isISOControl (c)) {
				foundControl = true;
			} else if (Character.isWhitespace (c)) {
				foundSpace = true;
			} else {
				// Anything else, such as a non-ASCII symbol, is its own error and counts toward no
				// category.
				foundUnknown = true;
			}
		}
		if (foundUpper) {
			categoryCount += 1;
		}
		if (foundLower) {
			categoryCount += 1;
		}
		if (foundDigit) {
			categoryCount += 1;
		}
		if (foundSymbol) {
			categoryCount += 1;
		}
		// Three of four is enough: "Passw0rd" has upper, lower and digit and passes this rule.
		if (categoryCount < 3) {
			appendResourceStringToMessage (message, resourceBundle, "password_not_enough_character_categories");
		}
		if (foundControl) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_control_character");
		}
		if (foundSpace) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_whitespace_character");
		}
		if (foundUnknown) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_unknown_character");
		}

		// Check for alphabetic, numeric, and keyboard sequences. If found, return an error.
		if (containsSequence (password, ALPHABET_SEQUENCE)) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_alphabetic_sequence");
		}
		if (containsSequence (password, NUMERIC_SEQUENCE)) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_numeric_sequence");
		}
		// The else-if chain adds only one keyboard message, even when several rows match.
		if (containsSequence (password, KEYBOARD_ROW1_SEQUENCE)) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_keyboard_sequence");
		} else if (containsSequence (password, KEYBOARD_ROW2_SEQUENCE)) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_keyboard_sequence");
		} else if (containsSequence (password, KEYBOARD_ROW3_SEQUENCE)) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_keyboard_sequence");
		}
		
		// Check for the FTA primary username or password in the password.
		ucPassword = password.toUpperCase();
		// Because of upper-casing, the login and password matches and the repeat test below ignore
		// case, so "aAaA" counts as four of the same character.
		ucFtaLogin = ftaLogin.toUpperCase();
		ucFtaPassword = ftaPassword.toUpperCase();
		if (ucPassword.indexOf (ucFtaLogin) >= 0) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_fta_login");
		}
		if (ucPassword.indexOf (ucFtaPassword) >= 0) {
			appendResourceStringToMessage (message, resourceBundle, "password_contains_fta_password");
		}
		
		// Check for single-character 4-in-a-row (AAAA, BBBB, etc.).
		for (int i = 0; (i <= (ucPassword.length() - SEQUENCE_LENGTH)); i++) {
			// Each window of SEQUENCE_LENGTH characters is compared with its first character; with
			// 4, "XAAAAY" fails at index 1. Only one message is added, however many runs exist.
			foundSame = true;   // Assume a repeated-character sequence until proved otherwise...
			for (int j = i + 1; j < i + SEQUENCE_LENGTH; j++) {
				if (ucPassword.charAt(i) != ucPassword.charAt(j)) {
					foundSame = false;
					break;
				}
			}
			if (foundSame) {
				// Otherwise, if foundSame is true, we have a failure.
				appendResourceStringToMessage (message, resourceBundle, "password_contains_single_char_sequence");
				// Quit at the first detected error.
				break;
			}
		}
		
		// If the message string is > 0 characters long return it.
		if (message.length() > 0) {
			// null, not an empty string, means the password is valid.
			return message.toString();
		} else {
			return null;
		}
		
	}   // public static String validatePassword (...)
	
	
	// This method generates a date (a date string) that is 90 days from the current time. The date is stored as a string
	// because that's how it will be stored on disk in the configuration file, so the format of this string is important.
	// The date is always 90 days from now AT NOON.
	public static String generateExpirationDateString()
	{
		Calendar calendar = null;
		Date date = null;
		SimpleDateFormat sdf = null;
		String expireDate = null;
		
		// Set the time to 12 o'clock (noon).
		calendar = new GregorianCalendar();
		// Noon is the start because rollDate adds fixed 24-hour days. A one-hour daylight-saving
		// shift moves the result to 11:00 or 13:00, never to another calendar date.
		calendar.set (Calendar.HOUR_OF_DAY, 12);   // AM/PM is ignored because of the use of HOUR_OF_DAY.
		calendar.set (Calendar.MINUTE, 0);
		calendar.set (Calendar.SECOND, 0);
		
		// Roll the date to 90 days from now.
		date = rollDate (calendar.getTime(), 90L);
		
		// Convert the date to a string and store it.
		sdf = new SimpleDateFormat (EXPIRATION_DATE_FORMAT);
		// Only the date part is kept. It must stay in EXPIRATION_DATE_FORMAT so that
		// isPasswordExpired can parse it back.
		expireDate = sdf.format (date);
		
		return expireDate;
	}
	
	
	// This method returns PASSWORD_NOT_EXPIRED, PASSWORD_EXPIRES_SOON or PASSWORD_EXPIRED
	// depending on how the given expiration date compares to the current time.
	public static int isPasswordExpired (String strExpirationDate)
	{
		// The parsed date is local midnight at the start of the stored day. So the password
		// expires as that day begins, and the warning starts 10 x 24 h earlier.
		SimpleDateFormat sdf = null;
		Date expirationDate = null;
		Date today = null;
		Date warningDate = null;
		
		// If the expiration date is blank, then the password has never been modified. So it must be a new installation 
		// and first password, so we will not expire the password.
		if ((strExpirationDate == null) || (strExpirationDate.trim().length() <= 0))
		{
			return PASSWORD_NOT_EXPIRED;
		}
		
		// Convert the expiration date string into an actual Date object.
		sdf = new SimpleDateFormat (EXPIRATION_DATE_FORMAT);
		try
		{
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing, and text after the date is ignored. Only unparseable input reaches the
			// catch.
			expirationDate = sdf.parse (strExpirationDate);
		}
		catch (ParseException e)
		{
			// If the date cannot be parsed, then the password is treated as expired.
			return PASSWORD_EXPIRED;
		}
		
		// If we get here, then the string is a valid date. Get the current date (with the current time).
		today = new Date();
		
		// Roll the expiration date to a warning date - 10 days before the password is really expiring.
		warningDate = rollDate (expirationDate, -10L);
		
		// If today is after the expiration date, then the password IS expired, but if today is only after the 
		// warning date, then we want to warn the user.
		if (!today.before (expirationDate))
		{
			// If today is on or after the expiration date, the password is expired.
			return PASSWORD_EXPIRED;
		}
		// This is tested after the expiry check, so EXPIRES_SOON is returned only in the 10 days
		// before expiry.
		if (!today.before (warningDate))
		{
			// If today is on or after the warning date, but before the expiration date, then notify the user.
			return PASSWORD_EXPIRES_SOON;
		}

		// If today is BEFORE the warning date, then the password is not expired.
		return PASSWORD_NOT_EXPIRED;
	}   // public static int isPasswordExpired (String strExpirationDate)
	
	
	// Roll (add or subtract) the number of days provided to/from the date provided; create and
	// return a new date object.
	protected static Date rollDate (Date startingDate, long daysToRoll)
	{
		long time = 0L;
		Date rolledDate = null;
		
		// Adds exact multiples of 86,400,000 ms, not calendar days; -10 subtracts 864,000,000 ms.
		// The input Date is not modified.
		time = startingDate.getTime();
		time += (daysToRoll * MILLISECONDS_IN_DAY);
		rolledDate = new Date (time);
		
		return rolledDate;
	}
	
	
	// Check for any sequences of length SEQUENCE_LENGTH or more in the password.
	// Return true when a sequence of length SEQUENCE_LENGTH is found (or more).
	protected static boolean containsSequence (String password, String sequence)
	{
		String ucPassword = null;
		String ucSequence = null;
		String segment = null;
		
		// If the password is smaller than the sequence length, then there can be no sequences.
		if (password.length() < SEQUENCE_LENGTH) 
		{
			return false;
		}
		
		// A window matches only if it appears contiguously in the upper-cased sequence string,
		// which limits matches to ascending runs.
		ucPassword = password.toUpperCase();
		ucSequence = sequence.toUpperCase();
		
		// Check and return immediately upon finding a character sequence of minimum length sequence length.
		for (int i = 0; (i <= (ucPassword.length() - SEQUENCE_LENGTH)); i++) 
		{
			segment = ucPassword.substring (i, i + SEQUENCE_LENGTH);
			if (ucSequence.indexOf (segment) >= 0) 
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	// Append given standard resource string to given message buffer - uses appropriate separators.
	protected static void appendResourceStringToMessage (StringBuilder message, ResourceBundle resourceBundle, String key)
	{
		// The separator goes only between entries, giving "a; b; c" with no leading or trailing ";
		// ".
		if (message.length() > 0) 
		{
			message.append ("; ");
		}
		message.append (resourceBundle.getString (key));
	}   // protected static void appendResourceStringToMessage (StringBuilder message, ResourceBundle resourceBundle, String key)


	// Return a string containing the password rules.
	public static String getPasswordRules()
	{
		// The numbers here are literal text. Changing PASSWORD_SIZE_MINIMUM, PASSWORD_SIZE_MAXIMUM
		// or the 90-day roll does not update them.
		return "Password must be a minimum of 8 characters long." + CRLF +
			"Password must not exceed a maximum of 15 characters." + CRLF +
			"Password must include at least one character from three of the four character categories (upper case letters, lower case letters, digits, symbols/punctuation)." + CRLF + 
			"Password must not include common character sequences." + CRLF +
			"Password cannot contain spaces (or other white space characters)." + CRLF +
			"Password cannot contain control characters." + CRLF +
			"Password must not include the FTA login from the configuration file." + CRLF +
			"Password must not include the FTA password from the configuration file." + CRLF +
			"Password must be changed every 90 days." + CRLF;
	}
	

}   // public class PasswordUtil
