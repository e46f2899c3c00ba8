package com.galrotia.pcftc.gui.send;

import com.galrotia.pcftc.Send;

import org.apache.logging.log4j.Logger;

/**
 * A Send that reports progress to the send dialog's shared components instead of the console.
 */
public class PCSendWrapper extends Send  {
	
	// Shared GUI components the send reports its progress to
	protected SendProgressShellSharedComponents m_sharedComponents;

	public PCSendWrapper(SendProgressShellSharedComponents sharedComponents, String[] args, Logger inLogger)
	{
		// The same components go to super and are also kept here for the overrides below.
		super(sharedComponents, args, inLogger);
		m_sharedComponents = sharedComponents;
	} // End constructor (with args)
	
	
	// Use the shared components to set a GUI's status not its console
	protected void setStatus(int percentComplete, String action) {
		m_sharedComponents.setStatus(percentComplete, action);
	}

	// Use the shared components to update the GUI's text window.
	protected void updateOutputWindow() {
		m_sharedComponents.updateOutputWindow();
	}
	
} // End PCSendWrapper class
