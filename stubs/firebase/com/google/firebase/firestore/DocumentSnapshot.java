// Stand-in for Firestore's DocumentSnapshot (not served here): a private copy of one document as it was read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * equals is not overridden here, while Firestore's DocumentSnapshot compares document, data and
 * metadata.
 */
public class DocumentSnapshot {
    private final DocumentReference ref;
    private final HashMap<String, Object> data;

    DocumentSnapshot(DocumentReference ref, HashMap<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public String getId() {
        return ref.getId();
    }

    public DocumentReference getReference() {
        return ref;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return Values.copyMap(data);
    }

    public boolean contains(String field) {
        return data != null && Values.has(data, field);
    }

    public Object get(String field) {
        return data == null ? null : Values.copy(Values.at(data, field));
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.longValue();
    }

    public Double getDouble(String field) {
        Number n = (Number) get(field);
        return n == null ? null : n.doubleValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public Date getDate(String field) {
        Timestamp t = getTimestamp(field);
        return t == null ? null : t.toDate();
    }

    public GeoPoint getGeoPoint(String field) {
        return (GeoPoint) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, valueType);
    }
}
