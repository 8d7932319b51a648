/*
 * Centres the map on a single point read from the activity's intent extras and marks it with the
 * given location text.
 */
package by.talvitia.ineedaflat.v2;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ProductPositionFragment extends AbstractProductMapFragment {

    private Double latitude, longitude;
    private String location;

    @Override
    protected void setMapInteractionsListener() {
        // Missing coordinate extras default to 0.0; the camera then animates to zoom 13 over 1000
        // ms and one titled marker is added.
        latitude = getActivity().getIntent().getDoubleExtra("LAT_INTENT_EXTRA", 0.0);
        longitude = getActivity().getIntent().getDoubleExtra("LNG_INTENT_EXTRA", 0.0);
        location = getActivity().getIntent().getStringExtra("LOCATION_INTENT_EXTRA");

        LatLng latLng = new LatLng(latitude, longitude);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
        getMap().animateCamera(cameraUpdate, 1000, null);
        getMap().addMarker(new MarkerOptions().position(latLng).title(location));
    }
}
