/*
 * Loads one section's products and shows each product that has coordinates as a map marker, plus
 * the polygon stored in that section's search criteria. Markers are recorded against product ids,
 * so tapping an info window passes that single id to the host activity's ProductSelectionListener.
 * Unlike the list, the loader passes no isBlacklisted selection.
 */
package by.talvitia.ineedaflat.v2;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import by.talvitia.ineedaflat.v2.criteria.widgets.PolygonState;
import by.talvitia.ineedaflat.v2.entity.Product;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductMapFragment extends AbstractProductMapFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String ARG_SECTION_ID = "ARG_SECTION_ID";
    private static final Gson DESERIALIZER = new GsonBuilder().create();
    private ProductListFragment.ProductSelectionListener productSelectionListener;
    /**
     * Rebuilt on each load; its keys are the markers currently on the map.
     */
    private HashMap<Marker, Long> markerToIdMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(getClass().getSimpleName(), "onActivityCreated");
        // The host activity must implement ProductListFragment.ProductSelectionListener, otherwise
        // this cast throws ClassCastException.
        productSelectionListener = (ProductListFragment.ProductSelectionListener) getActivity();
        super.onActivityCreated(savedInstanceState);
        // Loader id 3, distinct from the list fragment's id 1.
        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    protected void setMapInteractionsListener() {
        getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // A one-element id list is passed, so the activity receives only the tapped
                // product.
                Long idOfProduct = markerToIdMap.get(marker);
                List<Long> productIds = new ArrayList<>();
                productIds.add(idOfProduct);
                productSelectionListener.onSelected(idOfProduct, productIds);
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(getClass().getSimpleName(), "onCreateLoader");
        args = getArguments();
        String sectionId = args.getString(ARG_SECTION_ID);
        // Same section URI and date order as the list, but with no selection arguments.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ProductContentProvider.CONTENT_URI, sectionId), null, null, null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(getClass().getSimpleName(), "onLoadFinished");
        // Without Google Play services nothing is drawn.
        if (isGooglePlayServicesAvailable()) {
            putMarkersOnMap(convertCursorToListOfProducts(data));

            // The polygon is drawn after the markers because putMarkersOnMap clears the whole map
            // first.
            Map criteriaAsMap = CriteriaStorage.getCriteriaAsMap(((ProductListActivity) getActivity()).getSectionId());
            PolygonState polygonState = new PolygonState();
            polygonState.loadFromCriteriaMap(criteriaAsMap);
            polygonState.drawMap(getMap(), false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private List<Product> convertCursorToListOfProducts(Cursor cursor) {
        List<Product> products = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                String json = cursor.getString(cursor.getColumnIndex("json"));
                Product product = DESERIALIZER.fromJson(json, Product.class);
                products.add(product);
            } while (cursor.moveToNext());
        }
        return products;
    }

    private void putMarkersOnMap(List<Product> ps) {
        // Both the map and the lookup are cleared together so no stale marker stays linked to an
        // id.
        markerToIdMap.clear();
        getMap().clear();
        for (Product product : ps) {
            Long id = product.getId().longValue();
            @SuppressWarnings("unchecked")
            List<Double> coordinates = (List<Double>) product.getAttributes().get("geoCoordinates");
            // Products with no geoCoordinates attribute get no marker.
            if (coordinates != null) {
                // Index 0 holds longitude and index 1 latitude, the reverse of LatLng's argument
                // order.
                Double longitude = coordinates.get(0);
                Double latitude = coordinates.get(1);
                String header = (String) product.getAttributes().get("city");
                String addr = (String) product.getAttributes().get("address");
                // The title is the address when it is non-empty, otherwise the city.
                if (addr != null && !addr.isEmpty()) {
                    header = addr;
                }
                Marker marker = getMap().addMarker(
                        new MarkerOptions().position(new LatLng(latitude, longitude)).title(header));
                markerToIdMap.put(marker, id);
            }
        }
    }

}
