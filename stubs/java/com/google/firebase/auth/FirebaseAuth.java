// Stand-in for Firebase Auth's FirebaseAuth: holds at most one signed-in account, in memory.
// Its ID token is base64url (no padding) of the UTF-8 JSON {"uid":"<uid>","name":"<display name>"},
// which the stand-in API server decodes.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in's hook for the sign-in screen's part (a test or a run): signs this account in,
     * replacing any account signed in before.
     */
    public void signIn(String uid, String displayName) {
        currentUser = new FirebaseUser(uid, displayName);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    /** A fresh token is made on every call, so forceRefresh changes nothing. */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = currentUser;
        if (user == null) {
            return Tasks.forException(new Exception("No user is signed in"));
        }
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("uid", user.getUid());
        claims.put("name", user.getDisplayName());
        String json = new Moshi.Builder().build()
                .<Map<String, String>>adapter(Types.newParameterizedType(Map.class, String.class, String.class))
                .serializeNulls()
                .toJson(claims);
        String token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
        return Tasks.forResult(new GetTokenResult(token));
    }

    public void signOut() {
        currentUser = null;
    }
}
