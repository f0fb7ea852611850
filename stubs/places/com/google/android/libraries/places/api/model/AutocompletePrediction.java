// Stand-in for Google Places SDK (not served here): one place that matches a query.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primary;
    private final String secondary;
    private final String query;

    public AutocompletePrediction(String placeId, String primary, String secondary, String query) {
        this.placeId = placeId;
        this.primary = primary;
        this.secondary = secondary;
        this.query = query;
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(primary, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondary, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(primary + ", " + secondary, matchStyle);
    }

    // The style marks where the query occurs in the text, as the real predictions mark matches.
    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        // Only the first case-insensitive occurrence of the whole query is marked, whereas the SDK
        // marks the match ranges the service returns.
        int at = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (matchStyle != null && at >= 0) {
            result.setSpan(CharacterStyle.wrap(matchStyle), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
