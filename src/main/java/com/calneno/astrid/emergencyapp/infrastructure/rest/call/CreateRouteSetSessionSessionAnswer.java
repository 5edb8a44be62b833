/*
 * Gson target for the createSetRouteSession reply, filled by matching the JSON names in the
 * annotations. Only the URI and the session ID have accessors, so message, outcome, failed and
 * prefix are parsed but cannot be read through this class.
 */
package com.calneno.astrid.emergencyapp.infrastructure.rest.call;

import com.calneno.astrid.emergencyapp.infrastructure.rest.GenericMessage;
import com.google.gson.annotations.SerializedName;

public class CreateRouteSetSessionSessionAnswer {
    @SerializedName("message")
    private GenericMessage message;

    @SerializedName("outcome")
    private GenericMessage outcome;

    @SerializedName("failed")
    private String failed;

    @SerializedName("URI")
    private String uri;

    @SerializedName("prefix")
    private String prefix;

    @SerializedName("sessionID")
    private String sessionId;

    public String getUri() {
        return uri;
    }

    public String getSessionId() {
		return sessionId;
	}

    public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

    public void setUri(String uri) {
        this.uri = uri;
    }
}
