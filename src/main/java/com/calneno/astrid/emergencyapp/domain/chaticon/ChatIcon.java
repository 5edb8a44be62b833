package com.calneno.astrid.emergencyapp.domain.chaticon;

import com.calneno.astrid.emergencyapp.domain.ConfigurationElement;

/**
 * An icon the user can put in a chat message, read by Gson from the configuration (same keys as
 * every ConfigurationElement).
 */
public class ChatIcon extends ConfigurationElement {

    /**
     * Gson fills the fields after this runs.
     */
    private ChatIcon() {
        super(null, null, null, 0, null, null, null, null, null);
    }

    /**
     * An HTML image tag for the icon, e.g. <img src="https://img.test/fire.png">. The source is
     * the icon URI in double quotes, which is how IconService and ChatIconParser look it up.
     */
    public String getHtmlDescription() {
        return "<img src=\"" + getIconURI() + "\">";
    }
}
