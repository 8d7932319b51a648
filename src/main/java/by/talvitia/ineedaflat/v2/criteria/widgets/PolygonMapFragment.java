/*
 * Map fragment that lets the user build a polygon by tapping. Each map tap adds a marker to the
 * shared PolygonState, and a marker tap closes the polygon; the map is redrawn from the state
 * after each change. The hosting widget injects the state through setPolygonState before adding
 * the fragment.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.os.Bundle;
import android.view.View;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.AbstractProductMapFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class PolygonMapFragment extends AbstractProductMapFragment {

  private PolygonState polygonState;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // After the base view setup, the map view is registered with the activity's settings scroll
    // view, which must be a ScrollViewSupportInnerScroll.
    super.onViewCreated(view, savedInstanceState);
    ((ScrollViewSupportInnerScroll) getActivity().findViewById(R.id.settingsScrollView)).setScrollableView(view);
  }

  @Override
  protected void setMapInteractionsListener() {
    // Draws any points already held in the state first, e.g. after the fragment was recreated on
    // reattach.
    if (polygonState != null) {
      polygonState.drawMap(getMap());
    }

    getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        if (polygonState != null) {
          polygonState.addMarker(latLng);
          polygonState.drawMap(getMap());
        }
      }
    });
    
    getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        if (polygonState != null) {
          polygonState.close(marker);
          polygonState.drawMap(getMap());
        }
        // Returning true consumes the marker click, so the map's default marker behaviour does not
        // run.
        return true;
      }
    });
  }

  public PolygonState getPolygonState() {
    return polygonState;
  }

  public void setPolygonState(PolygonState polygonState) {
    this.polygonState = polygonState;
  }
}
