// Stand-in for Firestore's QueryDocumentSnapshot (not served here): a document found by a query, so it exists.
package com.google.firebase.firestore;

import java.util.HashMap;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(DocumentReference ref, HashMap<String, Object> data) {
        super(ref, data);
    }
}
