// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in screen's answer, carried in a result Intent.
package com.firebase.ui.auth;

import android.content.Intent;
import java.io.Serializable;

public class IdpResponse implements Serializable {
    private static final String EXTRA = "com.firebase.ui.auth.IdpResponse";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** The response carried by a sign-in result, or null when there is no result data. */
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null ? null : (IdpResponse) data.getSerializableExtra(EXTRA);
    }

    /** A failed response; an exception that is not a FirebaseUiException counts as UNKNOWN_ERROR. */
    public static IdpResponse from(Exception e) {
        if (e instanceof FirebaseUiException) {
            return new IdpResponse((FirebaseUiException) e);
        }
        FirebaseUiException error = new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR, e.getMessage());
        error.initCause(e);
        return new IdpResponse(error);
    }

    /** A result Intent carrying this response, for the sign-in screen's setResult. */
    public Intent toIntent() {
        return new Intent().putExtra(EXTRA, this);
    }

    public FirebaseUiException getError() {
        return error;
    }
}
