// Stand-in for Firestore's WriteBatch (not served here): writes applied together on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WriteBatch {
    private final List<Op> ops = new ArrayList<>();

    WriteBatch() {
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        ops.add(Op.set(ref, data, false));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
        ops.add(Op.update(ref, field, value, moreFieldsAndValues));
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        ops.add(Op.delete(ref));
        return this;
    }

    /**
     * This stub keeps its writes after commit, so the batch can be added to and committed again;
     * Firestore throws IllegalStateException when a batch is used after commit().
     */
    public Task<Void> commit() {
        return FirebaseFirestore.commit(ops);
    }

    // One write; values are converted when the write is made, so later changes by the caller don't reach the store.
    static final class Op {
        private enum Kind { SET, MERGE, UPDATE, DELETE }

        final String path;
        private final Kind kind;
        private final HashMap<String, Object> fields;

        private Op(String path, Kind kind, HashMap<String, Object> fields) {
            this.path = path;
            this.kind = kind;
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        static Op set(DocumentReference ref, Object data, boolean merge) {
            return new Op(ref.path, merge ? Kind.MERGE : Kind.SET, (HashMap<String, Object>) Values.normalize(data));
        }

        @SuppressWarnings("unchecked")
        static Op update(DocumentReference ref, Map<String, Object> data) {
            return new Op(ref.path, Kind.UPDATE, (HashMap<String, Object>) Values.normalize(data));
        }

        static Op update(DocumentReference ref, String field, Object value, Object[] more) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put(field, value);
            // A trailing field name with no value is dropped here, whereas Firestore throws
            // IllegalArgumentException unless names and values come in pairs.
            for (int i = 0; i + 1 < more.length; i += 2) data.put((String) more[i], more[i + 1]);
            return update(ref, data);
        }

        static Op delete(DocumentReference ref) {
            return new Op(ref.path, Kind.DELETE, null);
        }

        void apply(TreeMap<String, HashMap<String, Object>> docs) throws FirebaseFirestoreException {
            HashMap<String, Object> old = docs.get(path);
            if (kind == Kind.DELETE) {
                docs.remove(path);
                return;
            }
            if (kind == Kind.UPDATE && old == null) {
                throw new FirebaseFirestoreException("No document to update: " + path, FirebaseFirestoreException.Code.NOT_FOUND);
            }
            HashMap<String, Object> doc = kind == Kind.SET || old == null ? new HashMap<>() : Values.copyMap(old);
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (kind == Kind.UPDATE) Values.put(doc, e.getKey().split("\\."), e.getValue());
                else Values.merge(doc, e.getKey(), e.getValue());
            }
            docs.put(path, doc);
        }
    }
}
