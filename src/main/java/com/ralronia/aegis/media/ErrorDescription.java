/*
 * Immutable error value. VdoPlayer passes -1 when no response was involved, and otherwise the raw
 * status, which is 0 when the request failed before any status was read.
 */
package com.ralronia.aegis.media;

/**
 * An error the SDK reports: its code, a message, and the HTTP status behind it (-1 or 0 when none).
 */
public final class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return "ErrorDescription{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "', httpStatusCode=" + httpStatusCode + "}";
    }
}
