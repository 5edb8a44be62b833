/*
 * Fixed connection settings for the chat server: host and domain, the full address suffix with the
 * PSAP resource, the feature query namespace, and an HTTPS binding path on port 443.
 */
package com.calneno.astrid.emergencyapp.infrastructure.xmpp;

public class XMPPAstridConfig {
    public static final String HOST = "emergency-chat.example";
    public static final String DOMAIN = "emergency-chat.example";
    public static final String COMMON_JID_EXTENSION = "@emergency-chat.example/PSAP";
    public static final String FEATURE_XMLNS = "psap:feature";
    public static final String RESOURCE = "PSAP";
    public static final String FILE_PATH = "/http-bind/";
    public static final Boolean USE_HTTPS = true;
    public static final Integer PORT = 443;
}
