/*
 * Shows custom tooltips from one reusable on-top tool shell that holds a bold title label and a
 * body label. activateHoverHelp's hover listener finds the item under the cursor, fills the shell
 * from that widget's "TIP_TEXT", "TIP_TITLE" and "SHOW_TIP" data, and places it below the cursor.
 * activateHelpTooltip's help listener reads the tipWidget and tipPosition recorded by that hover
 * listener. It acts only while the hover tip is visible, so a control needs both activations. A
 * mouse press hides the tip, and leaving the control also clears the recorded widget.
 */
package com.galrotia.pcftc.gui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 *	Code for controlling tooltips when displayed and when things are hidden.
 */
public class ToolTipHandler
{
	private Shell parentShell;
	private Shell tipShell;
	private Label tipTitleLabelText;
	private Label tipLabelText;
	private Widget tipWidget; // widget this tooltip is hovering over
	private Point tipPosition; // the position being hovered over

	public ToolTipHandler(Shell parent) {
		final Display display = parent.getDisplay();
		parentShell = parent;

		tipShell = new Shell(parent, SWT.ON_TOP | SWT.TOOL);
		tipShell.setText("Tooltip");
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		tipShell.setLayout(gridLayout);
		tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		// Copies the shell's default font data with the bold bit added, for use by the title label
		// only.
		FontData[] fds = tipShell.getFont().getFontData();
		for (int i = 0; i < fds.length; i++) {
			fds[i].setStyle(fds[i].getStyle() | SWT.BOLD);
		}
		tipTitleLabelText = new Label(tipShell, SWT.NONE);
		final Font font = new Font(tipShell.getDisplay(), fds);
		// A Font created here holds a system resource that SWT does not free on its own, so it is
		// disposed together with the title label that uses it.
		tipTitleLabelText.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				font.dispose();
			};
		});
		tipTitleLabelText.setFont(font);
		tipTitleLabelText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalSpan = 2;
		tipTitleLabelText.setLayoutData(gd);

		tipLabelText = new Label(tipShell, SWT.NONE);
		tipLabelText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		tipLabelText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		tipLabelText.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.FILL_HORIZONTAL));
	}

	public void activateHoverHelp(final Control control) { // Add hover help listeners to the given control.
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (tipShell.isVisible())	tipShell.setVisible(false);
			}
		};

		// Use a mouse track listener to keep track of the cursor position.
		// When the mouse hovers, show a tooltip.
		MouseTrackListener mouseTrackListener = new MouseTrackAdapter() {
			public void mouseExit(MouseEvent e) {
				if (tipShell.isVisible())	tipShell.setVisible(false);
				tipWidget = null;
			}
			public void mouseHover(MouseEvent event) {
				Point pt = new Point(event.x, event.y);
				Widget widget = event.widget;

				// For a toolbar, table or tree, the hovered widget is replaced by the item under
				// the cursor. getItem gives null over blank space, such as below a table's last
				// row, and the null check then hides the tip.
				if (widget instanceof ToolBar) {
					ToolBar w = (ToolBar) widget;
					widget = w.getItem(pt);
				}

				if (widget instanceof Table) {
					Table w = (Table) widget;
					widget = w.getItem(pt);
				}

				if (widget instanceof Tree) {
					Tree w = (Tree) widget;
					widget = w.getItem(pt);
				}

				
				
				// Only populate the window if the widget is different 
				// than what it was before and the location is valid. 
				if (widget == null) {
					tipShell.setVisible(false);
					tipWidget = null;
					return;
				}
				// Hovering again over the same item does nothing, so the tip is not repacked or
				// moved while the cursor rests on it. Clearing tipWidget on exit lets the same
				// item show its tip again later.
				if (widget == tipWidget) return;
				tipWidget = widget;

				// The hover point is relative to the control, but setHoverLocation places shells
				// in display coordinates.
				tipPosition = control.toDisplay(pt);

				String text = (String)widget.getData("TIP_TEXT");
				String title = (String)widget.getData("TIP_TITLE");
				Boolean show = (Boolean)widget.getData("SHOW_TIP");

				// now that we grabbed the data, populate the tool tip
				tipLabelText.setText(text != null ? text : "");
				if ((title!= null) && !"".equals(title)) {
					tipTitleLabelText.setText(title);
					tipTitleLabelText.setVisible(true);
				}
				else {
				    tipTitleLabelText.setVisible(false);
				}
				// The shell is packed before positioning, because setHoverLocation reads its
				// bounds to keep it on screen.
				tipShell.pack();

				// The tip appears only when "SHOW_TIP" is Boolean.TRUE; a missing flag leaves it
				// hidden even though text was set.
				if (show != null && show) {
					tipShell.setVisible(true);
				} else {
					tipShell.setVisible(false);
				}

				setHoverLocation(tipShell,tipPosition);
			}
		};

		control.addMouseListener(mouseListener);
		control.addMouseTrackListener(mouseTrackListener);
	}

	protected interface ToolTipHelpTextHandler {
		public String getHelpText(Widget widget);
	}

	public void activateHelpTooltip(final Control control) {	// Add help listeners to the given control.
		MouseListener mouseListener = new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (tipShell.isVisible())	tipShell.setVisible(false);
			}
		};
		HelpListener helpListener = new HelpListener() {
			public void helpRequested(HelpEvent event) {

				if (tipWidget == null) return;
				// The help text comes from a ToolTipHelpTextHandler stored on the hovered widget
				// under "TIP_HELPTEXTHANDLER". With no handler or no text, the help request is
				// ignored.
				ToolTipHelpTextHandler handler = (ToolTipHelpTextHandler)tipWidget.getData("TIP_HELPTEXTHANDLER");
				if (handler == null) return;
				String text = handler.getHelpText(tipWidget);
				if (text == null) return;

				if (tipShell.isVisible()) {
					tipShell.setVisible(false);
					// A separate trimmed shell replaces the small tip, so the help text can be
					// moved, resized and closed by the user.
					final Shell shell = new Shell(parentShell,SWT.SHELL_TRIM);
					shell.setLayout(new FillLayout());
					Label label = new Label(shell, SWT.NONE);
					label.setText(text);
					shell.pack();
					
					setHoverLocation(shell,tipPosition);

					shell.open();
				}
			}
		};

		control.addMouseListener(mouseListener);
		control.addHelpListener(helpListener);
	}

	/**
	 * Position the shell near the given point, keeping it on the display.
	 * @param shell the shell to position
	 * @param position the position of the initiating widget
	 */
	private void setHoverLocation(Shell shell, Point position) {
		Rectangle displayBounds = shell.getDisplay().getBounds();
		Rectangle shellBounds = shell.getBounds();
		// The shell is clamped so it fits on the display and never goes negative. For example,
		// with display width 1920, shell width 300 and x 1800, x becomes min(1800, 1620) = 1620.
		// The y value is placed 16 pixels below the point, so the tip does not cover the cursor.
		shellBounds.x = Math.max(Math.min(position.x, displayBounds.width - shellBounds.width), 0);
		shellBounds.y = Math.max(Math.min(position.y + 16, displayBounds.height - shellBounds.height), 0);
		shell.setBounds(shellBounds);
	}
}
