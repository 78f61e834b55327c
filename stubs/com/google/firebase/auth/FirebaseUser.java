// Stand-in for a Firebase Authentication user, kept in memory by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String password;
    private String displayName;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public synchronized String getDisplayName() {
        return displayName;
    }

    boolean hasPassword(String attempt) {
        return password.equals(attempt);
    }

    /**
     * Overwrites the name even when the request left it unset, which Firebase would keep.
     */
    public synchronized Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    /** Sends nothing. */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
