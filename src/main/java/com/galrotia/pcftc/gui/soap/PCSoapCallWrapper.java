package com.galrotia.pcftc.gui.soap;

import com.galrotia.common.saxsoap.SOAPEnvelope;
import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.PCFTC;
import com.galrotia.pcftc.gui.util.MessageLocalizer;
import com.galrotia.pcftc.soap.ListTraders;

import java.util.List;

/**
 * Wraps my SOAP web service calls to hide internal workings.
 */
public class PCSoapCallWrapper extends PCFTC
{

	MessageLocalizer m_localizer = new MessageLocalizer();

	/**
	 * Loggers are set up first, and lenient is already set when parseArguments runs.
	 */
	public PCSoapCallWrapper(String[] args) 
	{
		super.initRootLoggers();
		lenient = true;
		parseArguments(args, false);
	}

	/**
	 * Returns the list of all traders, or null if it fails.
	 * 
	 * @param sbCallerReturnMsg send back a string describing the failure.
	 * @return the list of traders, or null on failure
	 */
	public List getTraders(StringBuffer sbCallerReturnMsg)
	{
		List traderList = null;

		SOAPEnvelope request = new SOAPEnvelope();
		SOAPEnvelope response = null;

		request.body.add(new ListTraders());

		// A Bailout from the call returns null. The message is appended to whatever the caller's
		// buffer already holds.
		try {
			response = sendSOAP(request, ListTraders.action);
		} catch (Bailout b)
		{
			String msg = m_localizer.getLocalizedMsg("getTraders_needs_response", new Object[]{});
			if (sbCallerReturnMsg != null)
			{
				sbCallerReturnMsg.append(msg);
			}
			
			return traderList;
		}
		
		// extract result
		try {
			// The trader list must be the first body element. A missing, empty or differently
			// typed body is caught below and reported with the exception as {0}.
			traderList = (List)response.body.get(0);
		} catch (Exception e)
		{
			String msg = m_localizer.getLocalizedMsg("getTraders_parsing_failure", new Object[]{e});
			if (sbCallerReturnMsg != null)
			{
				sbCallerReturnMsg.append(msg);
			}
			
			return traderList;
		}
		
		return traderList;
	}
	
}
