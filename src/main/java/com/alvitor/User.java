/*
 * A user's name and Firebase id, held by approvals and map entities.
 */
package com.alvitor;

public class User {
    private String name;
    private String firebaseId;

    public String getName() {
        return name;
    }

    public String getFirebaseId() {
        return firebaseId;
    }
}
