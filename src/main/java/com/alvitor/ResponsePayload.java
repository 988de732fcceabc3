package com.alvitor;

/**
 * Server reply holding an error code and a raw response string. The fields are package-private so
 * the JSON adapter can fill them.
 */
public class ResponsePayload {
    ErrorCode errorCode;
    String response;
}
