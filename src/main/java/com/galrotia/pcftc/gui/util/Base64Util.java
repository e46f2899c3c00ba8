package com.galrotia.pcftc.gui.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of a string's UTF-8 bytes, for the workspace auto-login credential.
 */
public class Base64Util
{
	public static String encode(String text)
	{
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
