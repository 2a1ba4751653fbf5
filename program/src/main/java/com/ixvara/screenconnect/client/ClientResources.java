package com.ixvara.screenconnect.client;

import com.ixvara.screenconnect.Resources;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

public class ClientResources {

    private static List<BufferedImage> defaultIcons;

    private ClientResources() {
    }

    /**
     * The text of the client's resource bundle; null for a missing key.
     */
    public static String getString(final String key) {
        try {
            return Resources.getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }

    /**
     * Blank placeholder icons (16, 32 and 48 pixels square); the program ships no icon art.
     */
    public static synchronized List<BufferedImage> getDefaultIcons() {
        if (defaultIcons == null) {
            defaultIcons = new ArrayList<BufferedImage>();

            for (int size = 16; size <= 48; size += 16) {
                defaultIcons.add(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB));
            }
        }

        return defaultIcons;
    }
}
