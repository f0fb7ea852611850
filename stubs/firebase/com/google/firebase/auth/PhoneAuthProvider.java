// Stand-in for Firebase phone verification (not served here): codes go to an in-memory SMS inbox a run can read.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final Random RANDOM = new SecureRandom();
    private static final Map<String, String[]> sent = new HashMap<>(); // verification id -> {phone, code}
    private static final Map<String, String> inbox = new HashMap<>();  // phone -> last code

    private PhoneAuthProvider() {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    // Sends a fresh 6-digit code, then reports onCodeSent on the main looper.
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        // No number is checked or rate-limited and onVerificationFailed is never called; Firebase
        // reports a malformed number through it.
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (sent) {
            sent.put(verificationId, new String[] {options.phoneNumber, code});
            inbox.put(options.phoneNumber, code);
        }
        OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    // The phone number the credential's code was sent to, if the code is the one sent.
    static String phoneFor(PhoneAuthCredential credential) throws FirebaseAuthException {
        synchronized (sent) {
            String[] s = sent.get(credential.verificationId);
            if (s == null || !s[1].equals(credential.getSmsCode())) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                        "The sms verification code used to create the phone auth credential is invalid.");
            }
            return s[0];
        }
    }

    /** Test hook: the last code sent to this phone number, or null. */
    public static String lastSmsCode(String phone) {
        synchronized (sent) {
            return inbox.get(phone);
        }
    }

    static void clear() {
        synchronized (sent) {
            sent.clear();
            inbox.clear();
        }
    }
}
