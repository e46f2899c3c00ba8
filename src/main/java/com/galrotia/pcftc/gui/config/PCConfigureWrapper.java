/*
 * Lets Configure report progress through SWT widgets. setStatus moves the bar, sets the action
 * label and drains pending display events so both repaint. It must be called on the display's
 * thread, as SWT requires.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.Configure;

import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class PCConfigureWrapper extends Configure {

	protected Display m_display = null;
	protected ProgressBar m_progressBar = null;
	protected Label m_actionLabel = null;

	public PCConfigureWrapper(Display display, ProgressBar progressBar,
			Label actionLabel, String[] args, Logger logger) {
		super(args, logger);

		m_display = display;
		m_progressBar = progressBar;
		m_actionLabel = actionLabel;
	}

	@Override
	protected void setStatus(int percentComplete, String action) {
		m_progressBar.setSelection(percentComplete);
		m_actionLabel.setText(action);

		// Handles queued events without sleeping and returns once the queue is empty.
		while (m_display.readAndDispatch()) {
			;
		}
	}
}
