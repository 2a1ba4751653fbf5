/*
 * Checks that every resource key the client composes resolves to usable text. Also checks that a
 * system property named after the bundle's resource path replaces the bundle. Resources keeps its
 * loaded bundle in a static field, which the test clears by reflection so the next lookup loads
 * again.
 */
package com.ixvara.screenconnect.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvara.screenconnect.EndPointStatus;
import com.ixvara.screenconnect.Resources;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class ClientResourcesTest {

    @Test
    void everyKeyTheClientBuildsHasItsText() {
        for (EndPointStatus status : EndPointStatus.values()) {
            for (String kind : new String[] { "Title", "Description" }) {
                // Keys are composed as "EndPointStatus", then the status name, then Title or
                // Description.
                String pattern = ClientResources.getString("EndPointStatus" + status + kind);
                assertFalse(pattern == null || pattern.isEmpty(), status + kind);
                // Each pattern is formatted with one argument. A '%' left in the result fails, so
                // a literal "%%" fails as well.
                assertFalse(String.format(pattern, "error").contains("%"), status + kind);
            }
        }

        for (Command command : Command.values()) {
            String itemText = ClientResources.getString("Command" + command);
            String menuText = ClientResources.getString(command + "Title");
            // A command needs at least one of the two keys.
            assertFalse(itemText == null && menuText == null, command.name());
        }

        for (StatusFrame.StatusField field : StatusFrame.StatusField.values()) {
            assertNotNull(field.getLabel(), field.name());
        }

        assertNotNull(ClientExtensions.getParticipantNameText(null));
        // A missing key gives null rather than an exception.
        assertNull(ClientResources.getString("NoSuchKey"));
    }

    @Test
    void aResourceSystemPropertyWinsOverTheBundle() throws Exception {
        String property = "resource://com/ixvara/screenconnect/Client.properties";
        // The value is "base64:" followed by a properties text, encoded in ISO-8859-1 as
        // properties files use.
        System.setProperty(property, "base64:" + Base64.getEncoder().encodeToString("GuestAnonymousName=Someone\n".getBytes(StandardCharsets.ISO_8859_1)));
        try {
            resetBundle();
            assertEquals("Someone", ClientResources.getString("GuestAnonymousName"));
        } finally {
            // Clearing the property and reloading in finally keeps the override from reaching
            // other tests; the assertion after the block checks that the bundle's own text is
            // back.
            System.clearProperty(property);
            resetBundle();
        }
        assertEquals("Anonymous", ClientResources.getString("GuestAnonymousName"));
    }

    /** Resources loads its bundle once; this makes the next call load it again. */
    private static void resetBundle() throws Exception {
        Field field = Resources.class.getDeclaredField("resources");
        field.setAccessible(true);
        // The field is static, so null stands for the target object.
        field.set(null, null);
    }
}
