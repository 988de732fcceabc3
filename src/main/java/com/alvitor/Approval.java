/*
 * Holds the user who gave one approval of a contribution.
 */
package com.alvitor;

public class Approval {
    private User user;

    public User getUser() {
        return user;
    }
}
