// Stand-in for GeoFirestore (not served here): the documents of a collection within a distance of a
// centre, followed through the collection's snapshot listener.
package org.imperiumlabs.geofirestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final CollectionReference collection;
    private final GeoPoint center;
    private final double radiusKm;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private final Map<String, GeoPoint> inside = new LinkedHashMap<>();
    private ListenerRegistration registration;
    private boolean ready;

    GeoQuery(CollectionReference collection, GeoPoint center, double radiusKm) {
        this.collection = collection;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        // A listener added twice is kept twice here and hears each event twice, whereas
        // GeoFirestore throws IllegalArgumentException for a repeated listener.
        listeners.add(listener);
        if (registration == null) {
            // Every document of the collection is read and then filtered by distance in code,
            // whereas GeoFirestore queries only geohash ranges around the centre.
            registration = collection.addSnapshotListener(this::onSnapshot);
        } else if (ready) {
            // A listener added later hears of the documents already inside, then that the query is ready.
            Map<String, GeoPoint> now = new LinkedHashMap<>(inside);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!listeners.contains(listener)) return;
                for (Map.Entry<String, GeoPoint> e : now.entrySet()) listener.onKeyEntered(e.getKey(), e.getValue());
                listener.onGeoQueryReady();
            });
        }
    }

    public void removeAllListeners() {
        listeners.clear();
        if (registration != null) registration.remove();
        registration = null;
        inside.clear();
        ready = false;
    }

    private void onSnapshot(QuerySnapshot snapshot, FirebaseFirestoreException error) {
        List<GeoQueryEventListener> targets = new ArrayList<>(listeners);
        if (error != null) {
            for (GeoQueryEventListener l : targets) l.onGeoQueryError(error);
            return;
        }
        Map<String, GeoPoint> now = new LinkedHashMap<>();
        for (DocumentSnapshot doc : snapshot.getDocuments()) {
            GeoPoint p = doc.getGeoPoint(GeoFirestore.LOCATION_FIELD);
            if (p != null && distanceKm(center, p) <= radiusKm) now.put(doc.getId(), p);
        }
        for (Map.Entry<String, GeoPoint> e : now.entrySet()) {
            GeoPoint before = inside.get(e.getKey());
            GeoPoint p = e.getValue();
            if (before == null) {
                for (GeoQueryEventListener l : targets) l.onKeyEntered(e.getKey(), p);
            } else if (before.getLatitude() != p.getLatitude() || before.getLongitude() != p.getLongitude()) {
                for (GeoQueryEventListener l : targets) l.onKeyMoved(e.getKey(), p);
            }
        }
        for (String key : inside.keySet()) {
            if (!now.containsKey(key)) for (GeoQueryEventListener l : targets) l.onKeyExited(key);
        }
        inside.clear();
        inside.putAll(now);
        if (!ready) {
            ready = true;
            for (GeoQueryEventListener l : targets) l.onGeoQueryReady();
        }
    }

    // Haversine distance.
    static double distanceKm(GeoPoint a, GeoPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(h));
    }
}
