/*
 * The reply to POST /v1/users: whether the user is an admin, and their contributions.
 */
package com.alvitor;

import java.util.List;

public class UserResponse {
    private boolean admin;
    private List<Contribution> contributions;

    public boolean isAdmin() {
        return admin;
    }

    public List<Contribution> getContributions() {
        return contributions;
    }
}
