// Stand-in for Firestore's CollectionReference (not served here): the documents under one path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path, Collections.emptyList());
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    /**
     * Unchecked; Firestore throws IllegalArgumentException if the id leaves an odd number of
     * segments.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Task<Void> written = ref.set(data);
        return written.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(written.getException());
    }
}
