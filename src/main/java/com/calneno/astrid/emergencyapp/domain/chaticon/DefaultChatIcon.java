/*
 * Supplies the fallback icon list, which is a new empty list on every call, and holds a local URI
 * prefix constant.
 */
package com.calneno.astrid.emergencyapp.domain.chaticon;

import java.util.ArrayList;

public class DefaultChatIcon {

    public static final String LOCAL_ICON_URI_PREFIX = "local_id_";

    public static ArrayList<ChatIcon> defaultChatIcons() {
        return new ArrayList<>();
    }
}
