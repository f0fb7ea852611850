// Stand-in for Firestore's DocumentReference (not served here): reads, writes and listens to one stored document.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

/**
 * equals is not overridden, so two references to one path differ here; Firestore's
 * DocumentReference compares them by path.
 */
public class DocumentReference {
    final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        FirebaseFirestoreException e = FirebaseFirestore.refused(path);
        if (e != null) return Tasks.forException(e);
        return Tasks.forResult(new DocumentSnapshot(this, FirebaseFirestore.read(path)));
    }

    public Task<Void> set(Object data) {
        return FirebaseFirestore.commit(Collections.singletonList(WriteBatch.Op.set(this, data, false)));
    }

    /**
     * options is ignored and every call merges, whereas Firestore also honours mergeFields
     * options.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return FirebaseFirestore.commit(Collections.singletonList(WriteBatch.Op.set(this, data, true)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return FirebaseFirestore.commit(Collections.singletonList(WriteBatch.Op.update(this, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return FirebaseFirestore.commit(Collections.singletonList(WriteBatch.Op.update(this, field, value, moreFieldsAndValues)));
    }

    public Task<Void> delete() {
        return FirebaseFirestore.commit(Collections.singletonList(WriteBatch.Op.delete(this)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.watch(new Watch(this, null, listener), null);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.watch(new Watch(this, null, listener), activity);
    }
}
