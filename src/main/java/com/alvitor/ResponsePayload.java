package com.alvitor;

/**
 * Server reply holding an error code and a raw response string. The fields are package-private so
 * SendEntity fills them directly.
 */
public class ResponsePayload {
    ErrorCode errorCode;
    String response;
}
