// Stand-in for Google Places SDK (not served here): lookups over places a run registers.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Places {
    private static final Map<String, Place> PLACES = new LinkedHashMap<>();
    private static String apiKey;

    private Places() {
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    /**
     * The Places SDK throws IllegalStateException here if initialize has not run; this stub
     * returns a client regardless and never reads the stored key.
     */
    public static PlacesClient createClient(Context context) {
        return new Client();
    }

    /** Test hook: a place the lookups can find. */
    public static synchronized void registerForTests(String id, String name, String address, LatLng latLng) {
        PLACES.put(id, new Place(id, name, address, latLng));
    }

    /** Test hook: forget every registered place and the key. */
    public static synchronized void resetForTests() {
        PLACES.clear();
        apiKey = null;
    }

    private static synchronized List<Place> all() {
        return new ArrayList<>(PLACES.values());
    }

    private static synchronized Place find(String id) {
        return PLACES.get(id);
    }

    // Tasks come back already complete; their listeners still run on the main looper.
    private static final class Client implements PlacesClient {
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = request.getQuery();
            String wanted = query.toLowerCase(Locale.ROOT);
            List<AutocompletePrediction> found = new ArrayList<>();
            for (Place p : all()) {
                // Matching is a plain case-insensitive substring test over every registered name
                // and address, in registration order, whereas the service ranks its predictions.
                if (p.getName().toLowerCase(Locale.ROOT).contains(wanted)
                        || p.getAddress().toLowerCase(Locale.ROOT).contains(wanted)) {
                    found.add(new AutocompletePrediction(p.getId(), p.getName(), p.getAddress(), query));
                }
            }
            return Tasks.forResult(new FindAutocompletePredictionsResponse(found));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            Place p = find(request.getPlaceId());
            // The SDK fails a request for an unknown place with an ApiException; this stub fails
            // it with IllegalArgumentException instead.
            if (p == null) return Tasks.forException(new IllegalArgumentException("No place " + request.getPlaceId()));
            List<Place.Field> f = request.getPlaceFields();
            // Only the fields asked for are filled, as with the real service.
            return Tasks.forResult(new FetchPlaceResponse(new Place(
                    f.contains(Place.Field.ID) ? p.getId() : null,
                    f.contains(Place.Field.NAME) ? p.getName() : null,
                    f.contains(Place.Field.ADDRESS) ? p.getAddress() : null,
                    f.contains(Place.Field.LAT_LNG) ? p.getLatLng() : null)));
        }
    }
}
