/*
 * Replacement for the Zendesk SDK's error: the HTTP status (0 when there was no answer) and the
 * reason.
 */
package com.zendesk.service;

public class ErrorResponse {
    private final int status;
    private final String reason;

    public ErrorResponse(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "ErrorResponse{status=" + status + ", reason=" + reason + "}";
    }
}
