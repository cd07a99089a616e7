package com.torneno.rdbms.edp.exceptions;

import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;

/**
 * Returns an ordinary exception template and generic constructor. Responses are pre-defined via the EdpApiResponseMessage enum
 * Additionally can be given parameter arguments which will be translated into the responses for additional specificity.
 *
 */
public class EdpApiException extends Exception {
    private final String databaseUsername;
    private final EdpApiResponseMessage message;
    private final String[] messageParams;

    public EdpApiException(EdpApiResponseMessage message, String databaseUsername, String... messageParams) {
        // No message or cause is passed to the superclass, so getMessage() on this exception
        // returns null; callers build the response text from getApiResponse() and
        // getMessageParams().
        super();
        // The varargs array is stored as given, so a caller passing its own array shares it with
        // this exception.
        this.messageParams = messageParams;
        this.message = message;
        this.databaseUsername = databaseUsername;
    }

    public EdpApiResponseMessage getApiResponse() {
        return message;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    public String[] getMessageParams() {
        return messageParams;
    }
}
