package com.ixvara.screenconnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * 资源读取
 */
public class Resources 
{
	/**
	 * 构造函数
	 */
	private Resources()
	{
	}
	
	/**
	 * 资源束
	 */
	private static ResourceBundle resources;
	
	/**
	 * 根据代码获取资源文件内容
	 * @param key 
	 * @return 资源文件内容
	 */
	public static String getString(String key)
	{
		if (Resources.resources == null)
		{
			// The bundle is loaded once on first use. The custom loader tries resource properties
			// first, then the class path, then the parent loader.
			Resources.resources = ResourceBundle.getBundle
			(
				"com.ixvara.screenconnect.Client",
				Locale.getDefault(),
				new ClassLoader()
				{
					@Override
					public URL getResource(String resourceName)
					{
						// Returning null from getResource keeps every lookup on getResourceAsStream,
						// where the property override is applied.
						return null;
					}
					
					@Override
					public InputStream getResourceAsStream(String name)
					{
						InputStream stream = Properties.openResourceStream(name);
						if (stream == null)
							stream = Resources.class.getResourceAsStream("/" + name);
						
						if (stream == null)
							stream = this.getParent().getResourceAsStream(name);
						
						return stream;
					}
				},
				new ResourceBundle.Control()
				{
					@Override
					public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException
					{
						// Since Java 9 the default control reads properties through getResource,
						// which the loader above does not serve; read them through its stream.
						try (InputStream stream = loader.getResourceAsStream(toResourceName(toBundleName(baseName, locale), "properties")))
						{
							return stream == null ? null : new PropertyResourceBundle(stream);
						}
					}
				}
			);
		}
		
		return Resources.resources.getString(key);
	}
}
