/*
 * Opens a fixed base directory in the platform's file browser through java.awt.Desktop; refreshing
 * just repeats that activation. A flag records the first attempt, so later calls are ignored
 * except on Windows.
 */
package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.ExplorerWindowManager;
import com.ixvara.screenconnect.Extensions;

import java.awt.Desktop;
import java.io.File;

public class AwtExplorerWindowManager implements ExplorerWindowManager
{
	public AwtExplorerWindowManager(File baseDirectory)
	{
		this.baseDirectory = Extensions.assertArgumentNonNull(baseDirectory);
	}
	private File baseDirectory;

	public File getBaseDirectory()
	{
		return baseDirectory;
	}

	public void refreshExplorerWindow() 
	{
		activateExplorerWindow();
	}
	
	public void activateExplorerWindow() 
	{
		if (hasActivated && !ClientExtensions.isOnWindows()) 
		{
			// Only allow activation: 
			//  - once on non-Windows.  
			//  - anytime on Windows.  
			return;
		}
		// The class check comes first so Desktop is only touched where it is available.
		if (Extensions.isClassAvailable("java.awt.Desktop") && Desktop.isDesktopSupported()) 
		{
			try
			{
				Desktop.getDesktop().browse(baseDirectory.toURI());
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		// Set even when Desktop is unsupported or browsing throws, so non-Windows systems never
		// retry.
		hasActivated = true;
	}
	
	private boolean hasActivated;
}
