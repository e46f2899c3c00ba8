package com.galrotia.pcftc.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is the splash banner displayed at application start up.
 */
public class Splash
{
   /**
    * The shell for this splash screen.
    */
   protected Shell m_shell = null;

   /**
    * Constructs a Splash object with a default style.
    * 
    * @param display The display for this splash screen.
    */
   public Splash(Display display)
   {
      this(display, SWT.TOOL);
   }

   /**
    * Constructs a Splash object with a supplied style.
    * 
    * @param display The display for this splash screen.
    * @param style The style for this splash screen.
    */
   public Splash(Display display, int style)
   {
      m_shell = new Shell(display, style);
   }

   /**
    * Displays the splash screen.
    */
   public void draw()
   {
      // Give the Shell some text.
      m_shell.setText("Galrotia PartnerConnect");

      // Load an image on this m_shell.
      Image image = new Image(m_shell.getDisplay(),
         "../system/uiResources/partner_connect_splash_screen.bmp");
      // The bitmap path is relative, so it resolves against the process working directory. Its
      // pixel size sets the shell size below.
      ImageData imdata = image.getImageData();

      // Resize the m_shell relative to the image size.
      m_shell.setSize(imdata.width, imdata.height);
      Monitor primary = m_shell.getDisplay().getPrimaryMonitor();
      Rectangle bounds = primary.getBounds();
      Rectangle rect = m_shell.getBounds();

      // Center the m_shell on the primary monitor.
      int x = bounds.x + (bounds.width - rect.width) / 2;
      // Centering includes the monitor's origin, so it also works when the primary monitor is not
      // at 0,0. For example, a 1920-wide monitor at x 0 and a 600-wide shell give x = 660.
      int y = bounds.y + (bounds.height - rect.height) / 2;
      m_shell.setLocation(x, y);

      // Create a graphics context.
      int SLEEP_TIME = 2000;
      // The image is also the shell's background, and the pending events are dispatched once
      // after opening, so the shell is mapped and painted before the wait.
      m_shell.setBackgroundImage(image);
      m_shell.open();
      while (m_shell.getDisplay().readAndDispatch());
      GC gc = new GC(m_shell);

      // Draw the image.
      gc.drawImage(image, 0, 0);
      gc.dispose();

      // Sleep for the specified time.
      try
      {
         // This blocks the calling thread for 2000 ms. An interrupt only ends the wait early.
         Thread.sleep(SLEEP_TIME);
      }
      catch (InterruptedException e)
      {
      }

      // Cleanup.
      image.dispose();
      // Only the shell is closed here; the Display passed in stays with the caller.
      m_shell.dispose();
   }

   /**
    * Main entry point.
    * 
    * @param args The line arguments.
    */
   public static void main(String[] args)
   {
      Splash splash = new Splash(new Display());
      splash.draw();
   }
}
