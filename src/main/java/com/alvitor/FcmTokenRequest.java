/*
 * Pairs the token field with the user's idToken in one request body.
 */
package com.alvitor;

public class FcmTokenRequest {
    private String token;
    private String idToken;

    public void setToken(String token) {
        this.token = token;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}
