// Stand-in for Firestore's EventListener (not served here): receives live snapshots.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
