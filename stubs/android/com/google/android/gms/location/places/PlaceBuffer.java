// Stand-in for the old Google Places API's PlaceBuffer: the answer to a place query;
// only the members this app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class PlaceBuffer {

    private final Status status;
    private List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    public Status getStatus() {
        return status;
    }

    public Place get(int position) {
        if (places == null) {
            throw new IllegalStateException("buffer already released");
        }
        return places.get(position);
    }

    public void release() {
        places = null;
    }
}
