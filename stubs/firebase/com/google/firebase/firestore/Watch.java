// Stand-in for Firestore's snapshot listener (not served here): fires on the main looper now and on every change.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Watch implements ListenerRegistration {
    private final DocumentReference doc;
    private final Query query;
    @SuppressWarnings("rawtypes")
    private final EventListener listener;
    private boolean fired;
    private Object last;
    volatile boolean active = true;
    Runnable onRemove;

    Watch(DocumentReference doc, Query query, EventListener<?> listener) {
        this.doc = doc;
        this.query = query;
        this.listener = listener;
    }

    // Called under FirebaseFirestore.LOCK; posts a fresh snapshot when the watched data changed.
    @SuppressWarnings("unchecked")
    void check(TreeMap<String, HashMap<String, Object>> docs) {
        Object now = doc != null ? docs.get(doc.path) : query.matches(docs);
        if (fired && Objects.equals(now, last)) return;
        Object snapshot = doc != null
                ? new DocumentSnapshot(doc, Values.copyMap((HashMap<String, Object>) now))
                : query.snapshot(fired ? (Map<String, HashMap<String, Object>>) last : new LinkedHashMap<>(),
                        (Map<String, HashMap<String, Object>>) now);
        fired = true;
        last = now;
        new Handler(Looper.getMainLooper()).post(() -> {
            // The error argument is always null in this stub, whereas Firestore listeners can
            // receive a FirebaseFirestoreException, for example when permission is denied.
            if (active) listener.onEvent(snapshot, null);
        });
    }

    @Override
    public void remove() {
        FirebaseFirestore.unwatch(this);
        if (onRemove != null) onRemove.run();
    }
}
