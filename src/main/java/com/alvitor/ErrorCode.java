/*
 * Each constant keeps the string resource id of its message, and getErrorResource returns that id
 * for display.
 */
package com.alvitor;

/**
 * The error codes the API sends in {"errorCode": ...}, each with its message.
 */
public enum ErrorCode {
    DEFAULT(R.string.error_default),
    INVALID_TOKEN(R.string.error_invalid_token),
    INVALID_REQUEST(R.string.error_invalid_request),
    NOT_FOUND(R.string.error_not_found),
    NOT_OWNER(R.string.error_not_owner),
    NOT_ADMIN(R.string.error_not_admin),
    ALREADY_APPROVED(R.string.error_already_approved),
    NOT_APPROVED(R.string.error_not_approved);

    /**
     * A resource id, not text; a Context must resolve it to the message.
     */
    private final int errorResource;

    ErrorCode(int errorResource) {
        this.errorResource = errorResource;
    }

    public int getErrorResource() {
        return errorResource;
    }
}
