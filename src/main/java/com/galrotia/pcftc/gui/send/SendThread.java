package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.PCFTC;

import org.apache.logging.log4j.Logger;

/**
 * The send runs off the display thread, leaving that thread free to process the asyncExec updates
 * the send posts.
 */
class SendThread extends Thread {
	
	protected SendProgressShellSharedComponents m_sharedComponents = null;
	protected String[] m_args = null;
	protected Logger m_logger = null;
	protected boolean m_success = false;

	//SendThread does very little, it serves solely to run the send outside the display's thread, 
	//so that it will be capable of making updates to the screen (issuing setStatus()) etc.  Most of the
	//work is done by a PCSendWrapper object.
    public SendThread (SendProgressShellSharedComponents sharedComponents, String[] args, Logger logger) {
    	m_sharedComponents = sharedComponents;
    	m_args = args;
    	m_logger = logger;
    }
 
    public void run () {
    	// Redirect first so everything the wrapper prints is captured.
    	m_sharedComponents.directSystemOutToOutputWindow();
    	
    	m_sharedComponents.appendOutputWindow("Send thread starting up.\n");
    	m_sharedComponents.appendOutputWindow("Send Thread ID: " + Thread.currentThread().getId() +"\n");
    	m_sharedComponents.updateOutputWindow();
    	try {
    		PCSendWrapper send = new PCSendWrapper(m_sharedComponents,  m_args, m_logger);
    		//Perform the send and process return code
    		send.process(PCFTC.PROC_FROM_GUI);
    		send.updateOutputWindow();
    		
    		//send success
    		m_sharedComponents.appendOutputWindow("Send Completed.");
    		m_sharedComponents.finalizeOnSendSuccess();
    	} catch (Bailout b ) {
    		//user pressed cancel or the send failed
			m_sharedComponents.finalizeOnSendError();
    		// This runs again at the end of run(); the second call is a no-op.
    		m_sharedComponents.restoreSystemOut();
    	} catch (Exception e) {
			//unknown exception case
    		//update output window with error messages and end the send as failed
			e.printStackTrace();
			
			m_sharedComponents.finalizeOnSendError();
		}
    	// Reached after success and after any exception, so the console is always restored.
    	m_sharedComponents.restoreSystemOut();
    }
}
