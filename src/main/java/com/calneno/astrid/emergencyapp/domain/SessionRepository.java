/*
 * Holds one session id in memory only, together with the time it was stored. The session counts as
 * valid for two hours after storing, and only while the id is not blank.
 */
package com.calneno.astrid.emergencyapp.domain;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDateTime;

public class SessionRepository {

    private String sessionId;
    private LocalDateTime timestamp;

    public void clearStoredSessionIds() {
        // The timestamp is kept, but isSessionValid still fails on the null id.
        sessionId = null;
    }

    public void storeSessionId(String sessionId) {
        this.sessionId = sessionId;
        this.timestamp = new LocalDateTime();
    }

    public String getStoredSessionId() {
        return sessionId;
    }

    public boolean isSessionValid() {
        // The blank check short-circuits, so the null timestamp left before any storeSessionId
        // call is never read.
        return StringUtils.isNotBlank(sessionId) && new LocalDateTime().isBefore(timestamp.plusHours(2));
    }
}
