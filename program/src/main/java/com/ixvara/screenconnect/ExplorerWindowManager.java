/*
 * An interface for a base directory and for refreshing and activating an explorer window.
 */
package com.ixvara.screenconnect;

import java.io.File;

public interface ExplorerWindowManager
{
  File getBaseDirectory();
  void refreshExplorerWindow();
  void activateExplorerWindow();
}
