package com.ixvara.screenconnect;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Scanner;

/**
 * An OS toolkit is a base class for a project that describes OS-specific behavior.
 * {@link #getInstance()} selects the toolkit matching the running OS.
 */
public abstract class OSToolkit {
	private static OSToolkit instance;
	
	static {
		instance = null;
	}	
	
	/**
	 * Returns currentToolkitObject whenever it is non-null, and otherwise the object for the
	 * running OS. Android is tested after Windows and Mac and by VM name, since its os.name is not
	 * distinct. Anything unmatched falls to Linux.
	 */
	public static <T> T selectToolkit(T currentToolkitObject, T windowsToolkitObject, T macToolkitObject, T linuxToolkitObject, T androidToolkitObject) {
		if (currentToolkitObject != null) {
			return currentToolkitObject;
		}
		
		if (System.getProperty("os.name").startsWith("Windows")) {
			return windowsToolkitObject;
		} else if (System.getProperty("os.name").startsWith("Mac OS")) {
			return macToolkitObject;
		} else if (System.getProperty("java.vm.name").startsWith("Dalvik")) {
			return androidToolkitObject;
		} else {
			return linuxToolkitObject;
		}	
	}
	
	public static OSToolkit getInstance() {
		// Every call builds all four toolkits, but the cached instance wins once set, so the OS is
		// only detected on the first call and later calls keep that toolkit.
		OSToolkit instanceToReturn = selectToolkit(instance, new WindowsToolkit(), new MacToolkit(), new LinuxToolkit(), new AndroidToolkit());
		instance = instanceToReturn;
		return instanceToReturn;
	}
	
	/**
	 * Performs an OS-specific equivalent of <code>chmod +x file.</code>
	 * @param filePath The path of the file to make executable.
	 */
	public void fallbackMakeFileExecutable(String filePath) {}
	public abstract String[] getExecCommand(String command, String commandText);
	
	public void passCommandToExecProcess(Process execProcess, String commandText) {}
	/**
	 * @return Whether a user is currently sitting in front of the system.
	 */
	public boolean isActiveUser() {
		return true;
	}
	
	/**
	 * @return Whether the process is running at a higher privilege level than the user sitting in front of the system.
	 */
	public boolean isElevated() {
		return false;
	}
	public void tryRunFile(String filePath) {
		Extensions.tryRuntimeExec(filePath);
	}
	
	public void notifySystemOfUserActivity() {}
	
	public boolean shouldOnlyActivateFileBrowserOnce() {
		return false;
	}
	
	/**
	 * Converts a mouse wheel rotation value from that reported by Win32 to what Java reports.
	 * 
	 * @param mouseWheelDelta A mouse wheel rotation value, in terms of Win32.
	 * @return A mouse wheel rotation value as expected by Java.
	 */
	public int translateMouseWheelWindowsDeltaToJavaRotation(int mouseWheelDelta) {
		// Win32 reports one wheel notch as 120 with up positive, and Java reports one notch as 1
		// with down positive. For example, a delta of 240 becomes -2. Integer division drops
		// partial notches, so 60 becomes 0.
		return mouseWheelDelta / -120;
	}
	
	/**
	 * Converts a mouse wheel rotation value from that reported by Java to that reported by Win32.
	 * 
	 * @param mouseWheelRotation A mouse wheel rotation value, in terms of Java.
	 * @return A mouse wheel rotation value as expected by Win32.
	 */
	public int translateMouseWheelJavaRotationToWindowsDelta(int mouseWheelRotation) {
		// This is the inverse of the Win32-to-Java conversion: a rotation of 2 becomes a delta of
		// -240.
		return mouseWheelRotation * -120;
	}
	
	public Object ensureWallpaperBlanked(Object wallpaperData) {
		// Wallpapers are currently only supported on Mac
		return null;
	}

	public Object ensureWallpaperRestored(Object wallpaperData) {
		// Wallpapers are currently only supported on Mac
		return null;
	}
	public PrintStream getOutputStream() {
		return System.out;
	}
	
	public PrintStream getErrorStream() {
		return System.err;
	}

	private static abstract class UnixToolkit extends OSToolkit {
		@Override
		public void fallbackMakeFileExecutable(String filePath) {
			// No shell parses the argument array, so the path reaches chmod as one argument as it
			// is.
			Extensions.tryRuntimeExecWithArray("chmod", "+x", filePath);
		}
		
		@Override
		public void tryRunFile(String filePath) {
			// The file runs through sh with all standard streams tied to /dev/null, so the child
			// cannot block on or write to this process's streams.
			Extensions.tryRuntimeExecWithArray("sh", "-c", Extensions.quoteForShellScript(filePath) + " >/dev/null 2>&1 </dev/null");
		}
		
		@Override
		public boolean isElevated() {
			// This compares the trimmed output of whoami, so only a literal "root" counts as
			// elevated.
			return "root".equals(Extensions.runSimpleCommandLineCommand("whoami"));
		}

		@Override public String[] getExecCommand(String command, String commandText) {
			// An empty or null interpreter falls back to the platform shell, and commandText runs
			// as the argument to -c.
			return new String[] { Extensions.isNullOrEmpty(command) ? getDefaultInterpreterPath() : command, "-c", commandText };
		}

		protected String getDefaultInterpreterPath() {
			return "/bin/sh";
		}
	}
	
	private static class MacToolkit extends UnixToolkit {
		private PrintStream logFileStream;
		
		private MacToolkit() {
			logFileStream = null;
		}
		
		private PrintStream getLogFileStream() {
			if (logFileStream == null) {
				try {
					// The shell creates $TMPDIR and the log file, then echoes its path. That path
					// is opened in append mode with autoflush. If it cannot be opened, output goes
					// to System.err instead.
					logFileStream = new PrintStream(new FileOutputStream(Extensions.runSimpleCommandLineCommand(
							"mkdir -p \"$TMPDIR\" >/dev/null 2>&1; " + 
							"logFilePath=\"$TMPDIR\"/" + Extensions.quoteForShellScript("screenconnect.log") + "; " + 
							"touch \"$logFilePath\" >/dev/null 2>&1; " + 
							"echo \"$logFilePath\""), true), true);
				} catch (FileNotFoundException fileNotFoundEx) {
					logFileStream = System.err;
				}			
			}
			
			return logFileStream;
		}

		public PrintStream getOutputStream() {
			return getLogFileStream();
		}
		
		public PrintStream getErrorStream() {
			return getLogFileStream();
		}
		
		@Override
		public int translateMouseWheelWindowsDeltaToJavaRotation(int mouseWheelDelta) {
			// The sign is flipped relative to the base conversion because the Mac wheel direction
			// is reversed.
			return -super.translateMouseWheelWindowsDeltaToJavaRotation(mouseWheelDelta);
		}
		
		@Override
		public boolean isActiveUser() {
			// This is true only when the current user is the owner of /dev/console. The test's
			// exit status is echoed, so "0" means the two names matched.
			return "0".equals(Extensions.runSimpleCommandLineCommand("test \"$(whoami)\" = \"$(stat -f '%Su' /dev/console)\" >/dev/null 2>&1; echo \"$?\""));
		}
		
		@Override
		public void notifySystemOfUserActivity() {
			// This asserts user activity for one second.
			Extensions.tryRuntimeExec("/usr/bin/caffeinate -u -t 1");
		}
		
		@Override
		public Object ensureWallpaperBlanked(Object wallpaperData) {
			// Existing data means the wallpaper is already blanked, so it is returned unchanged
			// and the original saved values are not overwritten.
			if (wallpaperData != null) {
				return wallpaperData;
			}
			
			final String currentWallpaperPicturePath = Extensions.runCommandLineCommands(null, 2000L, 0, getPropertyGetterCommand("picture")).getOutputTrimmed();
			if (!currentWallpaperPicturePath.startsWith("/")) {
				// No wallpaper picture file is set.
				return null;
			}
			
			if (currentWallpaperPicturePath.contains("Solid Colors")) {
				// This means that a solid color has already been set.
				return null;
			}
	
			// Rotation is stopped before the picture changes. The previous rotation and path are
			// kept as a pair for the restore.
			final String previousRotation = setWallpaperProperty("picture rotation", "0", true);			
			final String previousPath = setWallpaperProperty("picture", "/Library/Desktop Pictures/Solid Colors/Solid Aqua Blue.png", true);
			return Tuple.create(previousPath, previousRotation);
		}
		
		@Override
		public Object ensureWallpaperRestored(Object wallpaperData) {
			if (wallpaperData != null) {
				Tuple.TuplePair<String, String> picturePathAndRotation = (Tuple.TuplePair<String, String>) wallpaperData;
				// Values are restored in the reverse order from the blanking step: rotation first,
				// then the picture.
				setWallpaperProperty("picture rotation", picturePathAndRotation.getItem2(), false);
				setWallpaperProperty("picture", picturePathAndRotation.getItem1(), false);
			}

			return null;
		}
		
		private static String getPropertyGetterCommand(String propertyName) {
			return String.format("osascript -e 'tell application \"System Events\" to %s of current desktop'", propertyName);
		}
		
		private static String setWallpaperProperty(String propertyName, String newValue, boolean shouldReturnPreviousValue) {
			// Prints the current value, then runs osascript in an until loop to assign the wallpaper property
			// until it reaches the expected value. Nothing is assigned if the new value is empty.
			String command = 
					String.format("currentValue=\"$(%s)\"; ", getPropertyGetterCommand(propertyName)) + 
					String.format("echo \"$currentValue\"; ") + 
					String.format("if %b; then exit 0; fi; ", Extensions.isNullOrEmpty(newValue)) + 
					String.format("until [ \"$currentValue\" = '%s' ]; do ", newValue) + 
					String.format("    osascript -e 'tell application \"System Events\" to tell current desktop to set %s to \"%s\"'; ", propertyName, newValue) + 
					String.format("    currentValue=\"$(%s)\"; ", getPropertyGetterCommand(propertyName)) + 
					String.format("done >/dev/null 2>&1");

			if (shouldReturnPreviousValue) {
				// The command echoes the value read before any change, so the trimmed output is
				// the previous value. This waits up to 2000 ms.
				final String previousValue = Extensions.runCommandLineCommands(null, 2000L, 0, command).getOutputTrimmed();
				Constants.MacWallpaperTraceSource.traceMessage("Desktop %s: %s", propertyName, previousValue);
				return previousValue;
			}
			
			// Without a return value, the command runs fire-and-forget and its loop is not waited
			// on.
			Extensions.tryRuntimeExecWithArray("sh", "-c", command);
			return null;
		}
	}
	
	private static class LinuxToolkit extends UnixToolkit {
		private LinuxToolkit() {
		}
		
		@Override
		public boolean shouldOnlyActivateFileBrowserOnce() {
			return true;
		}
	}
	
	private static class AndroidToolkit extends UnixToolkit {
		private AndroidToolkit() {
		}
		
		@Override
		protected String getDefaultInterpreterPath() {
			return "/system/bin/sh";
		}
	}
	
	private static class WindowsToolkit extends OSToolkit {
		@Override public String[] getExecCommand(String command, String commandText) {
			// A match here is case-insensitive and by substring, so any command name containing
			// "ps" selects PowerShell.
			if (Extensions.containsAnyIgnoreCase(command, "powershell", "ps")) {
				// PowerShell reads the command text from stdin ("-"), and cmd.exe reads stdin too.
				// In both cases passCommandToExecProcess writes the text.
				return new String[] { "PowerShell.exe", "-Command", "-"};
			}
			
			return new String[] { "cmd.exe" };
		}
		
		@Override
		public void passCommandToExecProcess(Process execProcess, String commandText) {
			PrintWriter commandWriter = null;
			Scanner commandTextScanner = null;
			try {
				commandWriter = new PrintWriter(new BufferedOutputStream(execProcess.getOutputStream()), true);
				commandTextScanner = new Scanner(commandText);
				while (commandTextScanner.hasNextLine()) {
					String line = commandTextScanner.nextLine();
					commandWriter.println(line);
				}
				// A trailing "exit" ends the interpreter after the last line. Closing the writer
				// then closes the process's stdin.
				commandWriter.println("exit");
			} finally {
				if (commandWriter != null) {
					commandWriter.close();
				}
				if (commandTextScanner != null) {
					commandTextScanner.close();
				}
			}
		}
	}
}
