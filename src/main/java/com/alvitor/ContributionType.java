/*
 * The four kinds of change that a contribution can propose.
 */
package com.alvitor;

public enum ContributionType {
    PENDING_NEW, PENDING_EDIT, PENDING_REPORT, PENDING_DELETE
}
