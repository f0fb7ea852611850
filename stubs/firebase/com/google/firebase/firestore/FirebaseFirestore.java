// Stand-in for Firebase Cloud Firestore (not served here): in-memory documents with subcollections and live listeners.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final Random RANDOM = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static final Object LOCK = new Object();
    // Document path -> fields. Copied on every commit, so a document map is never changed once stored.
    static TreeMap<String, HashMap<String, Object>> docs = new TreeMap<>();
    private static final List<Watch> watches = new ArrayList<>();
    // Paths the security rules refuse (set by tests): reads and writes at or under them fail.
    private static final Set<String> denied = new HashSet<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        // No path check here; Firestore throws IllegalArgumentException when the path names a
        // document rather than a collection.
        return new CollectionReference(path);
    }

    public WriteBatch batch() {
        return new WriteBatch();
    }

    /** Test hook: empties the store and drops every listener. */
    public static void resetForTests() {
        synchronized (LOCK) {
            docs = new TreeMap<>();
            denied.clear();
            for (Watch w : watches) w.active = false;
            watches.clear();
        }
    }

    /** Test hook: the rules refuse every read and write at or under these paths, as when offline or not allowed. */
    public static void denyForTests(String... paths) {
        synchronized (LOCK) {
            denied.addAll(Arrays.asList(paths));
        }
    }

    static FirebaseFirestoreException refused(String path) {
        synchronized (LOCK) {
            for (String d : denied) {
                if (path.equals(d) || path.startsWith(d + "/")) {
                    return new FirebaseFirestoreException("PERMISSION_DENIED: " + path, FirebaseFirestoreException.Code.PERMISSION_DENIED);
                }
            }
        }
        return null;
    }

    static String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return id.toString();
    }

    static HashMap<String, Object> read(String path) {
        synchronized (LOCK) {
            return Values.copyMap(docs.get(path));
        }
    }

    // All writes of one call or batch apply together or not at all.
    static Task<Void> commit(List<WriteBatch.Op> ops) {
        synchronized (LOCK) {
            TreeMap<String, HashMap<String, Object>> next = new TreeMap<>(docs);
            try {
                for (WriteBatch.Op op : ops) {
                    FirebaseFirestoreException denial = refused(op.path);
                    if (denial != null) throw denial;
                    op.apply(next);
                }
            } catch (FirebaseFirestoreException e) {
                return Tasks.forException(e);
            }
            docs = next;
            for (Watch w : new ArrayList<>(watches)) w.check(next);
        }
        return Tasks.forResult(null);
    }

    static ListenerRegistration watch(Watch w, Activity activity) {
        synchronized (LOCK) {
            watches.add(w);
            w.check(docs);
        }
        if (activity != null) {
            // Like Firestore, an activity-scoped listener is removed when that activity stops.
            Application app = activity.getApplication();
            Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
                public void onActivityStopped(Activity a) {
                    if (a == activity) w.remove();
                }
                public void onActivityCreated(Activity a, Bundle b) {}
                public void onActivityStarted(Activity a) {}
                public void onActivityResumed(Activity a) {}
                public void onActivityPaused(Activity a) {}
                public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                public void onActivityDestroyed(Activity a) {}
            };
            w.onRemove = () -> app.unregisterActivityLifecycleCallbacks(callbacks);
            app.registerActivityLifecycleCallbacks(callbacks);
        }
        return w;
    }

    static void unwatch(Watch w) {
        synchronized (LOCK) {
            w.active = false;
            watches.remove(w);
        }
    }
}
