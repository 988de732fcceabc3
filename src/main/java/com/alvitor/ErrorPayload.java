/*
 * The parsed error body, carrying the ErrorCode the API sent.
 */
package com.alvitor;

public class ErrorPayload {
    private ErrorCode errorCode;

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
