// Stand-in for the result of a Firebase Authentication sign-in; the app reads nothing from it.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
