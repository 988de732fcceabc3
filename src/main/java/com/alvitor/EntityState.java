/*
 * A map entity's state: validated, or pending one of four proposed changes.
 */
package com.alvitor;

public enum EntityState {
    VALID, PENDING_NEW, PENDING_EDIT, PENDING_REPORT, PENDING_DELETE
}
