/*
 * Exercises the two ways ClientLaunchParameters is built: from a query string of one-letter keys,
 * and from a slash-separated path plus a host and port. The assertions pin which key or path field
 * fills which field. They also cover how escaped values are decoded, the defaults for keys left
 * out, and which malformed values make parsing throw.
 */
package com.ixvara.screenconnect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ClientLaunchParametersTest {

    @Test
    void readsEveryKeyOfAQueryStringWithRepeatedCustomProperties() {
        // Values carry percent escapes and a plus for a space. The key c appears twice, and both
        // values are kept in order, the second with its escaped ampersand decoded.
        ClientLaunchParameters parameters = ClientLaunchParameters.fromQueryString(
            "?e=Support&y=Host&h=127.0.0.1&p=8041&s=6f9619ff-8b86-d011-b42d-00cf4fc964ff"
                + "&k=AQID&n=BAU%3D&r=Ann+Lee&i=My%20title&t=name%7B0%7D&c=one&c=two%26three");

        assertEquals(SessionType.Support, parameters.sessionType);
        assertEquals(ProcessType.Host, parameters.processType);
        assertEquals("127.0.0.1", parameters.host);
        assertEquals(8041, parameters.port);
        assertEquals(UUID.fromString("6f9619ff-8b86-d011-b42d-00cf4fc964ff"), parameters.sessionID);
        assertArrayEquals(new byte[] { 1, 2, 3 }, parameters.encryptionKey);
        assertArrayEquals(new byte[] { 4, 5 }, parameters.accessToken);
        assertEquals("Ann Lee", parameters.participantName);
        assertEquals("My title", parameters.sessionTitle);
        assertEquals("name{0}", parameters.nameCallbackFormat);
        assertArrayEquals(new String[] { "one", "two&three" }, parameters.customPropertyValueCallbackFormats);
    }

    @Test
    void missingKeysTakeTheirDefaults() {
        // Only h is given, so the remaining assertions show the defaults, including an empty, not
        // null, custom property array.
        ClientLaunchParameters parameters = ClientLaunchParameters.fromQueryString("h=relay");

        assertEquals(SessionType.Support, parameters.sessionType);
        assertEquals(ProcessType.Unknown, parameters.processType);
        assertEquals(0, parameters.port);
        assertEquals(Constants.EmptyUUID, parameters.sessionID);
        assertNull(parameters.encryptionKey);
        assertArrayEquals(new String[0], parameters.customPropertyValueCallbackFormats);
    }

    @Test
    void readsARelayPathAndTakesTheProcessTypeFromTheToken() {
        String session = "6f9619ff-8b86-d011-b42d-00cf4fc964ff";

        // The path fields in order are the session ID, encryption key, access token, participant
        // name, session type and title.
        ClientLaunchParameters host = ClientLaunchParameters.fromUrl("127.0.0.1", 8041,
            "/" + session + "/AQID/BAU%3D/Ann%20Lee/Support/Title%201");
        assertEquals(UUID.fromString(session), host.sessionID);
        assertArrayEquals(new byte[] { 1, 2, 3 }, host.encryptionKey);
        assertArrayEquals(new byte[] { 4, 5 }, host.accessToken);
        assertEquals("Ann Lee", host.participantName);
        assertEquals(SessionType.Support, host.sessionType);
        assertEquals("Title 1", host.sessionTitle);
        // A present access token gives the Host process type.
        assertEquals(ProcessType.Host, host.processType);

        // An empty third field leaves the access token null, and the process type comes out as
        // Guest.
        ClientLaunchParameters guest = ClientLaunchParameters.fromUrl("127.0.0.1", 8041, "/" + session + "/AQID//Bob");
        assertNull(guest.accessToken);
        assertEquals("Bob", guest.participantName);
        assertEquals(ProcessType.Guest, guest.processType);
    }

    @Test
    void malformedValuesThrow() {
        // A non-numeric port, an unknown process type name and a session field that is not a UUID
        // each throw instead of falling back to a default.
        assertThrows(NumberFormatException.class, () -> ClientLaunchParameters.fromQueryString("p=eighty"));
        assertThrows(IllegalArgumentException.class, () -> ClientLaunchParameters.fromQueryString("y=Boss"));
        assertThrows(IllegalArgumentException.class, () -> ClientLaunchParameters.fromUrl("h", 1, "/not-a-uuid/AQID"));
    }
}
