/*
 * Properties loader that reads simple key=value lines rather than the standard properties syntax.
 * Blank lines are skipped, as are lines whose first character is '#'. A line splits at its first
 * '=' and both sides are trimmed. Lines with a blank key or nothing after the '=' are dropped.
 */
package com.galrotia.pcftc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

class PCFTCProperties extends Properties
{
	@Override
	public void load(InputStream is) throws IOException
	{
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(is));
			String str = null;
			while((str = br.readLine()) != null)
			{
				if((str.trim().length() > 0) && (str.charAt(0) != '#'))
				{
					// Splitting at the first '=' lets the value contain '=': "a = b=c" sets key
					// "a" to "b=c".
					int iIdx = str.indexOf('=');
					if(iIdx != -1)
					{
						String strKey = str.substring(0,iIdx);
                        String strValue = null;
						// A line like "KEY=" has no value and sets nothing, so an earlier value
						// for that key stays.
						if((iIdx + 1) < str.length())
						{
							strValue = str.substring(iIdx + 1,str.length());
                            if(strKey != null && strKey.trim().length() > 0)
                            {
                               strKey = strKey.trim();
                               strValue = strValue.trim();
                               setProperty(strKey,strValue);
                            }
                        }
					}
				}
			}
		}
		finally
		{
			// Closing the reader also closes the stream that was passed in.
			if(br != null)
				br.close();
		}
	}
}
