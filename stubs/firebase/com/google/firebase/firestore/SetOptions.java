// Stand-in for Firestore's SetOptions (not served here): merge into an existing document.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
