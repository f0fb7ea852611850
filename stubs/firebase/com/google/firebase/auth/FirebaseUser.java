// Stand-in for Firebase Authentication's FirebaseUser (not served here): the signed-in account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth.Account account) {
        this.account = account;
    }

    public String getUid() {
        return account.uid;
    }

    public String getEmail() {
        synchronized (FirebaseAuth.LOCK) {
            return account.email;
        }
    }

    public String getPhoneNumber() {
        return account.phone;
    }

    /**
     * Any password is stored, even one Firebase would reject as weak with
     * FirebaseAuthWeakPasswordException.
     */
    public Task<Void> updatePassword(String password) {
        if (FirebaseAuth.offline("updatePassword")) return Tasks.forException(FirebaseAuth.networkError());
        synchronized (FirebaseAuth.LOCK) {
            account.password = password;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            if (FirebaseAuth.check(credential) != account) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                        "The supplied credentials do not correspond to the previously signed in user.");
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    // Adds the e-mail and password of the credential to this account, keeping its uid.
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        synchronized (FirebaseAuth.LOCK) {
            if (FirebaseAuth.byEmail(credential.email) != null) {
                // Firebase reports this as FirebaseAuthUserCollisionException; this stub throws
                // the base FirebaseAuthException with the same code.
                return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account."));
            }
            account.email = credential.email;
            account.password = credential.password;
        }
        return Tasks.forResult(new AuthResult(this));
    }
}
