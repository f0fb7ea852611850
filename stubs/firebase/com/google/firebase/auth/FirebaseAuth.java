// Stand-in for Firebase Authentication (not served here): accounts in memory, e-mail and phone sign-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Object LOCK = new Object();
    private static final List<Account> accounts = new ArrayList<>();
    private static final List<String> passwordResetEmails = new ArrayList<>();
    private static FirebaseUser currentUser;
    private static final Set<String> offline = new HashSet<>();

    static final class Account {
        final String uid;
        final String phone;
        final boolean disabled;
        String email;
        String password;

        Account(String email, String password, String phone, boolean disabled) {
            this.uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
            this.email = email;
            this.password = password;
            this.phone = phone;
            this.disabled = disabled;
        }
    }

    private FirebaseAuth() {
    }

    /**
     * Returns one shared instance without any FirebaseApp. Firebase's own getInstance throws
     * IllegalStateException when the default app was never initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return currentUser;
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /**
     * The returned task is already complete, and currentUser is set before this returns.
     * Firebase's own sign-in finishes later, after a server round trip, so code that reads the
     * user right after the call behaves differently there.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (offline("signIn")) return Tasks.forException(networkError());
        try {
            FirebaseUser user = new FirebaseUser(check(credential));
            synchronized (LOCK) {
                currentUser = user;
            }
            return Tasks.forResult(new AuthResult(user));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        if (email == null || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted."));
        }
        synchronized (LOCK) {
            Account a = byEmail(email);
            List<String> methods = a != null && a.password != null
                    ? Collections.singletonList(EmailAuthProvider.EMAIL_PASSWORD_SIGN_IN_METHOD)
                    : Collections.emptyList();
            return Tasks.forResult(new SignInMethodQueryResult(methods));
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (LOCK) {
            if (byEmail(email) == null) return Tasks.forException(userNotFound());
            passwordResetEmails.add(email);
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
        synchronized (LOCK) {
            currentUser = null;
        }
    }

    // The account a credential proves, or why it proves none. A right SMS code for a new number makes its account.
    static Account check(AuthCredential credential) throws FirebaseAuthException {
        String phone = credential instanceof PhoneAuthCredential ? PhoneAuthProvider.phoneFor((PhoneAuthCredential) credential) : null;
        synchronized (LOCK) {
            Account a = null;
            if (phone != null) {
                for (Account each : accounts) if (phone.equals(each.phone)) { a = each; break; }
                if (a == null) {
                    a = new Account(null, null, phone, false);
                    accounts.add(a);
                }
            } else {
                a = byEmail(credential.email);
                if (a == null) throw userNotFound();
            }
            if (a.disabled) {
                throw new FirebaseAuthInvalidUserException("ERROR_USER_DISABLED",
                        "The user account has been disabled by an administrator.");
            }
            if (phone == null && (a.password == null || !a.password.equals(credential.password))) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.");
            }
            return a;
        }
    }

    static Account byEmail(String email) {
        for (Account a : accounts) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    /** Test hook: forgets every account, sent SMS code and reset e-mail, and signs out. */
    public static void resetForTests() {
        synchronized (LOCK) {
            accounts.clear();
            passwordResetEmails.clear();
            currentUser = null;
            offline.clear();
        }
        PhoneAuthProvider.clear();
    }

    /** Test hook: these calls ("signIn", "updatePassword") fail as with no network, until reset. */
    public static void offlineForTests(String... calls) {
        synchronized (LOCK) {
            offline.addAll(Arrays.asList(calls));
        }
    }

    static boolean offline(String call) {
        synchronized (LOCK) {
            return offline.contains(call);
        }
    }

    static com.google.firebase.FirebaseException networkError() {
        return new com.google.firebase.FirebaseException("A network error (such as timeout, interrupted connection or unreachable host) has occurred.");
    }

    /** Test hook: adds an account (phone and e-mail may be null) and returns its uid. */
    public static String addAccountForTests(String email, String password, String phone, boolean disabled) {
        Account a = new Account(email, password, phone, disabled);
        synchronized (LOCK) {
            accounts.add(a);
        }
        return a.uid;
    }

    /** Test hook: the e-mails a password reset was sent to, oldest first. */
    public static List<String> passwordResetEmails() {
        synchronized (LOCK) {
            return new ArrayList<>(passwordResetEmails);
        }
    }
}
