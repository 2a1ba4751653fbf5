/*
 * Builds the settings a client needs to join a session, either from a query string keyed by single
 * letters or from a slash-separated URL path. fromQueryString decodes the query string and passes
 * it to copyFromParameters, which sets the remaining fields and supplies defaults for missing
 * keys. fromUrl fills fields by path position and derives processType from whether an access token
 * is present.
 */
package com.ixvara.screenconnect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ClientLaunchParameters
    {
    public static void copyFromParameters(
        ClientLaunchParameters parameters,
        HashMap<String, ArrayList<String>> queryParameters)
        {
        Extensions.assertArgumentNonNull(parameters);
        Extensions.assertArgumentNonNull(queryParameters);

        String sessionTypeString = Extensions.getSingleValue(queryParameters, "e");
        String processTypeString = Extensions.getSingleValue(queryParameters, "y");
        String portString = Extensions.getSingleValue(queryParameters, "p");
        String sessionIDString = Extensions.getSingleValue(queryParameters, "s");
        String encryptionKeyString = Extensions.getSingleValue(queryParameters, "k");
        String accessTokenString = Extensions.getSingleValue(queryParameters, "n");

        // Missing keys fall back to Support, Unknown, port 0 and Constants.EmptyUUID; a value that
        // is present but malformed makes valueOf, parseInt or UUID.fromString throw.
        parameters.sessionType = sessionTypeString != null ? SessionType.valueOf(sessionTypeString) : SessionType.Support;
        parameters.processType = processTypeString != null ? ProcessType.valueOf(processTypeString) : ProcessType.Unknown;
        parameters.host = Extensions.getSingleValue(queryParameters, "h");
        parameters.port = portString != null ? Integer.parseInt(portString) : 0;
        parameters.sessionID = sessionIDString != null ? UUID.fromString(sessionIDString) : Constants.EmptyUUID;
        parameters.encryptionKey = encryptionKeyString != null ? Base64.decode(encryptionKeyString) : null;
        parameters.accessToken = accessTokenString != null ? Base64.decode(accessTokenString) : null;
        parameters.participantName = Extensions.getSingleValue(queryParameters, "r");
        parameters.sessionTitle = Extensions.getSingleValue(queryParameters, "i");
        parameters.nameCallbackFormat = Extensions.getSingleValue(queryParameters, "t");

        // Key "c" is the only one read as a full list of values, so it may repeat; an absent key
        // gives an empty array rather than null.
        ArrayList<String> customPropertyValueCallbackFormatList = queryParameters.get("c");
        parameters.customPropertyValueCallbackFormats = customPropertyValueCallbackFormatList != null
            ? customPropertyValueCallbackFormatList.toArray(new String[customPropertyValueCallbackFormatList.size()])
            : new String[0];
        }

    public static ClientLaunchParameters fromQueryString(String queryString)
        {
        HashMap<String, ArrayList<String>> queryParameters = Extensions.decodeQueryString(queryString);

        ClientLaunchParameters parameters = new ClientLaunchParameters();
        parameters.originalQueryString = queryString;
        ClientLaunchParameters.copyFromParameters(parameters, queryParameters);

        return parameters;
        }

    public static ClientLaunchParameters fromUrl(String host, int port, String url)
        {
        ClientLaunchParameters parameters = new ClientLaunchParameters();

        parameters.host = host;
        parameters.port = port;

        // Index 0 is skipped, so with a leading "/" the URL "/<id>/<key>" splits into three parts
        // and sets only the session ID and key. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and split drops trailing empty parts before the length
        // checks below see them.
        String[] urlArray = url.split("/");
        parameters.sessionID = UUID.fromString(Extensions.urlDecode(urlArray[1]));
        parameters.encryptionKey = Base64.decode(Extensions.urlDecode(urlArray[2]));

        // An empty token segment, as in "/id/key//name", leaves accessToken null while the name
        // can still follow it.
        if (urlArray.length > 3 && !Extensions.isNullOrEmpty(urlArray[3]))
            parameters.accessToken = Base64.decode(Extensions.urlDecode(urlArray[3]));
        if (urlArray.length > 4)
            parameters.participantName = Extensions.urlDecode(urlArray[4]);
        // Without a part at index 5, sessionType stays null, unlike the Support default on the
        // query-string path.
        if (urlArray.length > 5)
            parameters.sessionType = SessionType.valueOf(Extensions.urlDecode(urlArray[5]));
        if (urlArray.length > 6)
            parameters.sessionTitle = Extensions.urlDecode(urlArray[6]);

        // For example, a non-empty token segment yields Host, while an absent or empty token
        // yields Guest.
        parameters.processType = parameters.accessToken != null && parameters.accessToken.length != 0
            ? ProcessType.Host
            : ProcessType.Guest;

        return parameters;
        }

    public String originalQueryString;
    public SessionType sessionType;
    public ProcessType processType;
    public String host;
    public int port;
    public UUID sessionID;
    public byte[] encryptionKey;
    public byte[] accessToken;
    public String participantName;
    public String sessionTitle;
    public String nameCallbackFormat;
    public String[] customPropertyValueCallbackFormats;

    @Override
    public String toString()
        {
        // Prefers the session ID and falls back to host when sessionID is null.
        return this.sessionID != null
            ? this.sessionID.toString()
            : this.host;
        }
    }
