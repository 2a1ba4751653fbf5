package com.ixvara.screenconnect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Properties 
{           
	public static final String SHOULD_DISPLAY_TRAY_ICON_FOR_GUEST = "screenconnect.guest.tray.icon.display";
	
	public static final String SHOULD_REGISTER_MAC_URI_HANDLER = "screenconnect.mac.uri.handler.register";
	
	public static final String SHOULD_EXIT_ON_CLIENT_STOP = "screenconnect.client.stop.exit";
	
	public static final String CLIENT_LAUNCH_PARAMETERS_FILE = "screenconnect.client.launch.parameters.file";
	
	public static final String CLIENT_LAUNCH_PARAMETERS = "screenconnect.client.launch.parameters";
	
	public static final String RESOURCE_PREFIX = "resource://";
	
	public static final String RESOURCE_VALUE_TYPE_FILENAME = "file";
	
	public static final String RESOURCE_VALUE_TYPE_BASE64 = "base64";
	
	/**
	 * The folder the guest puts the files the host sends; by default "Received Files" under the
	 * user's home.
	 */
	public static final String RECEIVE_FOLDER = "guest.receive.folder";
	
	/**
	 * Example: for key "a", System "a" wins if set, else "jnlp.a", else null.
	 */
	public static String getUserProperty(String key)
    {
		String value = System.getProperty(key);
        if (value == null) 
        	value = System.getProperty("jnlp." + key);
        
        return value;
    }	
		
	public static List<String> getResourceNames()
	{
		List<String> resourceNames = new ArrayList<String>();
		for (Object key : System.getProperties().keySet())
		{
			String keyString = key.toString();
			if (keyString.startsWith(RESOURCE_PREFIX))
				resourceNames.add(keyString.substring(RESOURCE_PREFIX.length()));
		}
		
		return resourceNames;
	}
	
	public static InputStream openResourceStream(String resourceName)
	{
		String fullName = RESOURCE_PREFIX + resourceName;
		StringBuffer resourcePropertyValue = new StringBuffer();
		String resourcePropertyPiece;
		int i = 0;
		
		// Reading stops at the first missing index: with pieces /0, /1 and /3, only /0 and /1 are
		// joined.
		while ((resourcePropertyPiece = getUserProperty(fullName + "/" + i++)) != null)
		{
			resourcePropertyValue.append(resourcePropertyPiece);
		}
		
		String resourceValue;
		// Pieces that are all empty count as no pieces, and the unsplit key is used instead.
		if (resourcePropertyValue.length() > 0)
			resourceValue = resourcePropertyValue.toString();
		else
			resourceValue = getUserProperty(fullName);
		
		if (!Extensions.isNullOrEmpty(resourceValue))
		{
			// The limit of 2 keeps later colons in the text, so "file:C:\a.txt" gives type "file"
			// and text "C:\a.txt".
			String[] resourceValuePieces = resourceValue.split(":", 2);
			if (resourceValuePieces.length == 2)
			{
				String resourceValueType = resourceValuePieces[0];
				String resourceValueText = resourceValuePieces[1];
				
				if (RESOURCE_VALUE_TYPE_FILENAME.equals(resourceValueType))
				{
					try 
					{
						return new FileInputStream(new File(resourceValueText));
					} 
					catch (FileNotFoundException e)
					{
						// A missing file is only traced; control falls through to return null.
						Constants.ExceptionTraceSource.traceException(e);
					}
				}
				else if (RESOURCE_VALUE_TYPE_BASE64.equals(resourceValueType))
					return new ByteArrayInputStream(Base64.decode(resourceValueText));
			}
		}
		
		// Reached for absent or empty values, values without a colon, unknown types and missing
		// files.
		return null;
	}	
}
