package com.ixvara.screenconnect;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Properties
	{
	public static final String SHOULD_DISPLAY_TRAY_ICON_FOR_GUEST = "screenconnect.guest.tray.icon.display";

	public static final String SHOULD_REGISTER_MAC_URI_HANDLER = "screenconnect.mac.uri.handler.register";
	public static final String SHOULD_CHECK_FOR_FAST_USER_SWITCHING = "screenconnect.mac.fast.user.switching";

	public static final String SHOULD_EXIT_ON_CLIENT_STOP = "screenconnect.client.stop.exit";
	public static final String CLIENT_LAUNCH_PARAMETERS_FILE = "screenconnect.client.launch.parameters.file";
	public static final String CLIENT_LAUNCH_PARAMETERS = "screenconnect.client.launch.parameters";

	public static final String RESOURCE_PREFIX = "resource://";
	public static final String RESOURCE_VALUE_TYPE_FILENAME = "file";
	public static final String RESOURCE_VALUE_TYPE_BASE64 = "base64";
	public static final String JNLP_EXTRA_PREFIX = "jnlp.";
	public static final String JNLP_PLUS_RESOURCE_PREFIX = JNLP_EXTRA_PREFIX + RESOURCE_PREFIX;
	public static final Pattern RESOURCE_NAME_PATTERN = Pattern.compile("(?:\\Q" + JNLP_EXTRA_PREFIX + "\\E)?\\Q" + RESOURCE_PREFIX + "\\E(.*)/\\d+");

	/**
	 *  Get a user property, falling back to the jnlp.-prefixed name if it isn't set as-is.
	 */
	public static String getUserProperty(String propertyName)
		{
		//If the property isn't found as-is, fallback to the jnlp.-prefix
		String returnValue = System.getProperty(propertyName);
		if (returnValue == null)
			{
			// Only a null result triggers the fallback, so a bare property set to an empty string
			// wins over its jnlp. form.
			returnValue = System.getProperty(JNLP_EXTRA_PREFIX + propertyName);
			}

		return returnValue;
		}

	public static boolean isUserPropertySet(String propertyName)
		{
		return getUserProperty(propertyName) != null;
		}

	/**
	 *  Get the names of available resources set by user properties.
	 */
	public static Collection<String> getResourceNames()
		{
		// A set collapses duplicates, so parts /0 and /1 of one resource, or its prefixed and
		// unprefixed forms, yield a single name.
		Collection<String> resourceNames = new HashSet<>();
		for (Object key : System.getProperties().keySet())
			{
			// Property keys are typed as Object, so they are turned into strings before matching.
			String keyString = key.toString();
			Matcher resourceNameMatcher = RESOURCE_NAME_PATTERN.matcher(keyString);

			if (resourceNameMatcher.matches())
				{
				resourceNames.add(resourceNameMatcher.group(1));
				}
			}

		return resourceNames;
		}

	/**
	 *  Open a resource previously registered via a user property, either as a file name or as base64 data.
	 */
	public static InputStream openResourceStream(String resourceName)
		{
		String resourceProperty = RESOURCE_PREFIX + resourceName;

		//Reassemble the value in case it was broken into pieces
		StringBuffer fullValueBuffer = new StringBuffer();
		// Parts are read from index 0 until the first missing one, so they must be consecutive:
		// with /0 and /1 set and /2 absent, two parts are joined, and a later /3 is ignored.
		for (int partNum = 0; true; partNum++)
			{
			String partPropertyName = resourceProperty + "/" + partNum;
			String partValue = Properties.getUserProperty(partPropertyName);

			if (partValue == null)
				break;
			else
				fullValueBuffer.append(partValue);
			}

		// The unsplit property is used only when the parts contributed no characters at all.
		String fullValue = fullValueBuffer.length() > 0 ? fullValueBuffer.toString() : Properties.getUserProperty(resourceProperty);
		if (!Extensions.isNullOrEmpty(fullValue))
			{
			final int TYPE_AND_VALUE_PART_COUNT = 2;
			// The limit of 2 keeps any further colons inside the value, so file:C:/data/x.bin
			// gives type file and path C:/data/x.bin.
			String[] typeAndValue = fullValue.split(":", TYPE_AND_VALUE_PART_COUNT);
			if (typeAndValue.length == TYPE_AND_VALUE_PART_COUNT)
				{
				String valueType = typeAndValue[0];
				String value = typeAndValue[1];

				if (RESOURCE_VALUE_TYPE_FILENAME.equals(valueType))
					{
					try
						{
						return new FileInputStream(new File(value));
						}
					catch (FileNotFoundException ex)
						{
						// A file that cannot be opened is traced and falls through to the null
						// return.
						Constants.ExceptionTraceSource.traceException(ex);
						}
					}
				else if (RESOURCE_VALUE_TYPE_BASE64.equals(valueType))
					{
					return new ByteArrayInputStream(Base64.decode(value));
					}
				}
			}

		// Reached for an unset or empty value, a value with no colon, an unknown type, or a file
		// that failed to open.
		return null;
		}
	}
