package com.ixvara.screenconnect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

public class Resources {
    Resources() {
    }

    /**
     * The bundle loads lazily on first use; there is no synchronization, so concurrent first calls
     * may each load it.
     */
    public static String getString(String key) {
        if (resources == null)
            resources = ResourceBundle.getBundle("com.ixvara.screenconnect.Client", Locale.getDefault(), new SystemPropertiesClassLoader());

        return resources.getString(key);
    }

    static class SystemPropertiesClassLoader extends ClassLoader {
        /**
         * Returns null so that bundle lookup goes through getResourceAsStream.
         */
        @Override
        public URL getResource(String name) {
            return null;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            StringBuffer buffer = new StringBuffer();
            int position = 0;
            String part = null;
            while ((part = System.getProperty("file://" + position++ + "/" + name)) != null)
                buffer.append(part);

            if (buffer.length() == 0) {
                InputStream localInputStream = Resources.class.getResourceAsStream("/" + name);
                if (localInputStream != null)
                    return localInputStream;
                return getParent().getResourceAsStream(name);
            }

            return new ByteArrayInputStream(Base64.decode(buffer.toString()));
        }
    }

    private static ResourceBundle resources;
}
