package com.calneno.astrid.emergencyapp.infrastructure.rest;

/**
 * JSON object type of the "message" and "outcome" members of the session answers. Gson reads it,
 * but nothing in the app reads its content, so no member is mapped.
 */
public class GenericMessage {
}
