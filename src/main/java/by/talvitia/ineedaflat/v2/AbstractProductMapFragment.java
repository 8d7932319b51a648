/*
 * Base map fragment. After its view is created it requests the GoogleMap asynchronously. On the
 * first onMapReady, if Google Play services are available, it centres the camera on WARSAW at zoom
 * 11 and lets the subclass attach its listeners through setMapInteractionsListener. The initiated
 * flag makes this setup run at most once per fragment instance, even if onMapReady fires again.
 * getMap returns null until the first callback arrives.
 */
package by.talvitia.ineedaflat.v2;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public abstract class AbstractProductMapFragment extends MapFragment implements
        OnMapReadyCallback {
    private static final LatLng WARSAW = new LatLng(52.2318236, 21.0059715);

    protected GoogleMap googleMap;

    protected boolean initiated = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    protected boolean isGooglePlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    protected void applyDefaultCameraPosition() {
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                WARSAW, 11);
        // getMap returns the googleMap field. onMapReady assigns that field before it calls this
        // method.
        getMap().moveCamera(cameraUpdate);
    }

    /**
     * Implemented abstract methods in subclass
     */
    protected abstract void setMapInteractionsListener();

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(this.getClass().getSimpleName(), "onMapReady");
        // The reference is updated on every callback, even when setup is skipped.
        this.googleMap = googleMap;

        // initiated is set even when Play services are unavailable, so the camera and listener
        // setup is never retried for this instance.
        if (initiated == false) {
            if (isGooglePlayServicesAvailable()) {
                applyDefaultCameraPosition();
                setMapInteractionsListener();
            }
            initiated = true;
        }
    }

    public GoogleMap getMap() {
        return googleMap;
    }

}
