/*
 * Removable criteria widget that lets the user draw a polygon on a map and stores it as a
 * geo-within-polygon filter under attributes.geoCoordinates. The widget owns one PolygonState and
 * shares it with a PolygonMapFragment. It adds that fragment into its own container each time it
 * is attached to a window and removes it on detach. Map taps change the state, and toMap reads it.
 * fromMap loads a saved polygon into the state, and toMap writes the polygon only once it is
 * closed.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.CriteriaWidget;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationWidget extends LinearLayout implements CriteriaWidget {

  public static final String KEY_ATTR_GEO_COORDINATES = "attributes.geoCoordinates";
  public static final String GEO_WITHIN = "$geoWithin";
  public static final String POLYGON = "$polygon";

  /**
   * Kept across attach and detach, so a fragment recreated on reattach still shows the points
   * drawn so far.
   */
  private final PolygonState polygonState = new PolygonState();
  private PolygonMapFragment mapFragment;
  private ViewGroup mapContainer;

  public LocationWidget(Context context) {
    this(context, null);
  }

  public LocationWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_criteria_location, this, true);

    mapContainer = (ViewGroup) findViewById(R.id.mapContainer);
    measureWidgetSize();
    ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ViewGroup) getParent()).removeView(LocationWidget.this);
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    Log.d(getClass().getSimpleName(), "onAttachedToWindow");
    super.onAttachedToWindow();

    // The widget's context must be an Activity, because the map is hosted through its
    // FragmentManager.
    FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // A map restored with a recreated screen is replaced too, so rotating doesn't pile maps up.
    Fragment restoredMap = fragmentManager.findFragmentByTag("LocationWidgetMap");
    if (restoredMap != null) {
      transaction.remove(restoredMap);
    }
    mapFragment = new PolygonMapFragment();
    mapFragment.setPolygonState(polygonState);
    // A new fragment is added on every attach, into the container inflated by this widget, and
    // removed again on detach.
    transaction.add(R.id.mapContainer, mapFragment, "LocationWidgetMap");
    transaction.commit();
  }

  @Override
  protected void onDetachedFromWindow() {
    // The screen may already be saved or destroyed when its views are detached.
    ((Activity) getContext()).getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
    super.onDetachedFromWindow();
  }

  protected void measureWidgetSize() {
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager display = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    display.getDefaultDisplay().getMetrics(metrics);
    // The map area is 80% of the screen height, e.g. 1536 of 1920 pixels, rounded to a whole
    // pixel.
    Long height = Math.round(metrics.heightPixels * .8);
    mapContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height.intValue()));
  }

  @Override
  public void fromMap(Map<String, Object> criteria) {
    polygonState.loadFromCriteriaMap(criteria);
  }

  @Override
  public void toMap(Map<String, Object> criteria) {
    // An open polygon writes nothing, leaving any existing coordinates entry in the criteria as it
    // was.
    if (!polygonState.isClosed()) {
      return;
    }

    Map coordinates = (Map) criteria.get(KEY_ATTR_GEO_COORDINATES);
    if (coordinates == null) {
      coordinates = new LinkedHashMap();
      criteria.put(KEY_ATTR_GEO_COORDINATES, coordinates);
    }

    // Each call puts a fresh $geoWithin map in place of any earlier one, so points are never
    // appended to an old polygon; LinkedHashMap keeps key insertion order.
    Map geoWithin = new LinkedHashMap();
    coordinates.put(GEO_WITHIN, geoWithin);

    List<List<Double>> points = new ArrayList<>();
    geoWithin.put(POLYGON, points);

    for (LatLng latLng : polygonState.getPositions()) {
      List<Double> point = new ArrayList<>();
      points.add(point);
      
      // Points are stored longitude first, so LatLng(53.9, 27.56) becomes [27.56, 53.9], in the
      // order the state returns its positions.
      point.add(latLng.longitude);
      point.add(latLng.latitude);
    }
  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  public String key() {
    return KEY_ATTR_GEO_COORDINATES;
  }
}
