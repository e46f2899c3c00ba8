package com.galrotia.pcftc.gui.receive;

import com.galrotia.pcftc.Bailout;
import com.galrotia.pcftc.PCFTC;

import java.io.InterruptedIOException;

import org.apache.logging.log4j.Logger;

/**
 * @summary Worker thread for receive operation
 * @description
 * A note on the semantics of error handling:
 * <br>An {@link InterruptedIOException} or a {@link Bailout} finalizes the
 * operation as an error. Any other exception is printed too and also finalizes
 * the operation as an error.
 * 
 */
class ReceiveThread extends Thread
{
	/**
	 * Components shared with the ReceiveProgressShell instance that instantiated
	 * an instance of this class.
	 */
	protected ReceiveProgressShellSharedComponents m_sharedComponents = null;
	
	/**
	 * The original String[] of args passed directly from the command line. This
	 * parameter is passed directly to the PCReceiveWrapper.
	 */
	protected String[] m_args = null;
	
	/**
	 * The Logger object being used to log events during the operation.
	 */
	protected Logger m_logger = null;
	
	/**
	 * Whether or not the operation was a success.
	 */
	protected boolean m_success = false;
	
	/**
	 * Constructor that accepts context sensitive parameters to the operation
	 * such as command line parameters and logger instances.
	 * @param sharedComponents the message window related objects shared with
	 * the ReceiveProgressShell
	 * @param args the command line arguments
	 * @param logger the logger being used to generate log output
	 */
	public ReceiveThread(
		ReceiveProgressShellSharedComponents sharedComponents,
		String args[],
		Logger logger)
	{
		m_sharedComponents = sharedComponents;
		m_args = args;
		m_logger = logger;
	}
	
	/**
	 * @summary Run method called when a new thread is started
	 * @description
	 * Controls logic branching and manages communication between the shell
	 * and the thread.
	 */
	@Override
        public void run()
	{
		// First replace System.out with the output stream as directed to the
		// GUI window.
		m_sharedComponents.directSystemOutToOutputWindow();
		
		try {
			PCReceiveWrapper receive =
				new PCReceiveWrapper(m_sharedComponents, m_args, m_logger);
                        // Success is finalized only when process returns normally.
                        receive.process(PCFTC.PROC_FROM_GUI);
			m_sharedComponents.updateOutputWindow();
			m_sharedComponents.appendOutputWindow("Receive Completed.");
			m_sharedComponents.finalizeOnReceiveSuccess();
		} catch (InterruptedIOException ioe) {
			// Both this and the Bailout case end the operation as an error without printing a
			// trace.
			m_sharedComponents.finalizeOnReceiveError();
		} catch (Bailout b) {
			m_sharedComponents.finalizeOnReceiveError();
		} catch (Exception e) {
			// The trace goes to the console and the operation ends as an error.
			e.printStackTrace();
			m_sharedComponents.finalizeOnReceiveError();
		}
		// Runs after every caught path, undoing the redirection made at the start of run. Only an
		// Error escaping the try would skip it.
		m_sharedComponents.restoreSystemOut();
	}
}
