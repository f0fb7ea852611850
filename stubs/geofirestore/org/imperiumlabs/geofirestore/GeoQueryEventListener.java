// Stand-in for GeoFirestore (not served here): what a geo query tells.
package org.imperiumlabs.geofirestore;

import com.google.firebase.firestore.GeoPoint;

public interface GeoQueryEventListener {
    void onKeyEntered(String documentID, GeoPoint location);

    void onKeyExited(String documentID);

    void onKeyMoved(String documentID, GeoPoint location);

    void onGeoQueryReady();

    void onGeoQueryError(Exception exception);
}
