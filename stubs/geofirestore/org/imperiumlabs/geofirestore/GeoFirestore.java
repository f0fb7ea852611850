// Stand-in for GeoFirestore (not served here): geo queries over a Firestore collection whose
// documents keep their location as a GeoPoint in field "l".
package org.imperiumlabs.geofirestore;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.GeoPoint;

public final class GeoFirestore {
    /** The field that holds a document's location. */
    public static final String LOCATION_FIELD = "l";

    private final CollectionReference collection;

    public GeoFirestore(CollectionReference collection) {
        this.collection = collection;
    }

    public GeoQuery queryAtLocation(GeoPoint center, double radiusKm) {
        return new GeoQuery(collection, center, radiusKm);
    }
}
