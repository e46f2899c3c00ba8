package com.galrotia.pcftc.gui.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Copies or moves the files chosen in a tab into a folder the user picked.
 */
public class StreamUtil
{
	public static void copyFiles(Shell shell, File destDir, ArrayList<File> files)
	{
		copyFiles(shell, destDir, files, false);
	}

	/**
	 * A file of the same name in destDir is replaced. A file that fails is reported in a message box
	 * and the rest still go.
	 */
	public static void copyFiles(Shell shell, File destDir, ArrayList<File> files, boolean move)
	{
		if (files == null) return;
		for (File file : files)
		{
			try
			{
				File dest = new File(destDir, file.getName());
				if (move)
					Files.move(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				else
					Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
				messageBox.setText(move ? "Move Error" : "Copy Error");
				messageBox.setMessage("Unable to " + (move ? "move " : "copy ") + file + " to " + destDir + ": " + e);
				messageBox.open();
			}
		}
	}
}
