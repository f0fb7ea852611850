// Stand-in for Firestore's Query (not served here): equality filters over one collection, ordered by document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final String path;
    private final List<Object[]> filters;

    Query(String path, List<Object[]> filters) {
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, Values.normalize(value)});
        return new Query(path, more);
    }

    public Task<QuerySnapshot> get() {
        FirebaseFirestoreException e = FirebaseFirestore.refused(path);
        if (e != null) return Tasks.forException(e);
        LinkedHashMap<String, HashMap<String, Object>> now;
        synchronized (FirebaseFirestore.LOCK) {
            now = matches(FirebaseFirestore.docs);
        }
        return Tasks.forResult(snapshot(new LinkedHashMap<>(), now));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return FirebaseFirestore.watch(new Watch(null, this, listener), null);
    }

    // Documents directly in this collection that pass every filter, keyed by path.
    LinkedHashMap<String, HashMap<String, Object>> matches(TreeMap<String, HashMap<String, Object>> docs) {
        LinkedHashMap<String, HashMap<String, Object>> found = new LinkedHashMap<>();
        String prefix = path + "/";
        next:
        for (Map.Entry<String, HashMap<String, Object>> e : docs.subMap(prefix, prefix + '\uffff').entrySet()) {
            if (e.getKey().indexOf('/', prefix.length()) >= 0) continue;
            for (Object[] f : filters) {
                // Unlike Firestore, where a null filter matches only a field stored as null and
                // whole-number 1 equals 1.0, here a missing field equals a null filter and Long 1
                // differs from Double 1.0.
                if (!Objects.equals(Values.at(e.getValue(), (String) f[0]), f[1])) continue next;
            }
            found.put(e.getKey(), e.getValue());
        }
        return found;
    }

    QuerySnapshot snapshot(Map<String, HashMap<String, Object>> before, Map<String, HashMap<String, Object>> now) {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, Object>> e : now.entrySet()) {
            QueryDocumentSnapshot d = new QueryDocumentSnapshot(new DocumentReference(e.getKey()), Values.copyMap(e.getValue()));
            documents.add(d);
            HashMap<String, Object> old = before.get(e.getKey());
            if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
            else if (!old.equals(e.getValue())) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
        }
        for (Map.Entry<String, HashMap<String, Object>> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED,
                        new QueryDocumentSnapshot(new DocumentReference(e.getKey()), Values.copyMap(e.getValue()))));
            }
        }
        return new QuerySnapshot(documents, changes);
    }
}
