// Stand-in for Firebase Authentication, a sign-in service not served here: accounts are kept in
// memory for the life of the process, and results come back as play-services Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> accountsByEmail = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    /** Creates the account and signs it in; fails when the email is already used. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accountsByEmail.containsKey(email)) {
            return Tasks.forException(new IllegalStateException("The email address is already in use"));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accountsByEmail.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accountsByEmail.get(email);
        if (user == null || !user.hasPassword(password)) {
            return Tasks.forException(new IllegalArgumentException("The email or the password is wrong"));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    /** Sends nothing; succeeds for a known account only. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accountsByEmail.containsKey(email)) {
            return Tasks.forException(new IllegalArgumentException("There is no account for " + email));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
