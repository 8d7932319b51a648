/*
 * Holds the vertices of an area the user draws on a Google map, tracks whether that area is
 * closed, draws it, and loads it from a criteria map. Points come in through addMarker, which
 * appends each one and starts a new shape if the last one was closed. Either close method turns
 * the path into a polygon once it has three or more points. drawMap shows an open path as a start
 * marker plus a polyline, and a closed shape as a filled polygon; loadFromCriteriaMap rebuilds the
 * state from a $geoWithin/$polygon entry.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolygonState {
    /**
     * Vertices in the order they were added; close(Marker) may replace this with a sub-list that
     * starts at the matched point.
     */
    private List<LatLng> positions = new ArrayList<>();
    /**
     * Only the close methods set this, and only with at least three points; reset clears it.
     */
    private boolean closed = false;

    public boolean isClosed() {
        return closed;
    }

    public List<LatLng> getPositions() {
        // Returns the internal list itself, so a caller that changes it changes the shape.
        return positions;
    }

    public void addMarker(LatLng pos) {
        // Adding a point after the shape is closed throws the old shape away and starts a new one
        // with this point.
        if (closed) {
            reset();
        }

        positions.add(pos);
    }

    public void reset() {
        positions.clear();
        closed = false;
    }

    /**
     * Closes the shape at the tapped marker: points before the last one equal to its position are
     * dropped, so a loop drawn back onto an earlier point keeps only the loop. If no point
     * matches, all points are kept and the shape still closes. Like close(), it needs at least
     * three points; with fewer the shape stays open.
     */
    public void close(Marker marker) {
        if (closed || positions.size() < 3) {
            return;
        }

        LatLng pos = marker.getPosition();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i).equals(pos)) {
                positions = positions.subList(i, positions.size());
            }
        }

        closed = true;
    }

    public void close() {
        // Two points make only a line, so the shape stays open until a third point is added.
        if (positions.size() > 2) {
            closed = true;
        }
    }

    public void drawMap(GoogleMap map) {
        drawMap(map, true);
    }

    public void drawMap(GoogleMap map, boolean clear) {
        if (map == null) {
            return;
        }

        // map.clear removes every overlay on the map, not only this shape's, before the redraw.
        if (clear) {
            map.clear();
        }

        // An empty shape draws nothing, but the map was still cleared above if clear was true.
        if (positions.size() == 0) {
            return;
        }

        if (closed) {
            PolygonOptions po = new PolygonOptions();
            po.fillColor(0x4400FF00);
            po.strokeColor(0x4400FF00);
            po.strokeWidth(2);

            for (LatLng pos : positions) {
                po.add(pos);
            }

            map.addPolygon(po);
        } else {
            LatLng start = null;
            if (positions.size() > 0) {
                start = positions.get(0);
            }

            if (start != null) {
                // Only the first point gets a marker; the polyline shows the rest of the path.
                map.addMarker(new MarkerOptions().position(start));
            }

            PolylineOptions pl = new PolylineOptions();
            pl.color(0x440000FF);

            for (LatLng pos : positions) {
                pl.add(pos);
            }

            map.addPolyline(pl);
        }
    }

    public void loadFromCriteriaMap(Map criteriaMap) {
        reset();

        // Expected nesting is attributes.geoCoordinates → $geoWithin → $polygon → [[x, y], ...];
        // if any level is missing the state stays empty after reset.
        Map geoCoordinates = (Map) criteriaMap.get("attributes.geoCoordinates");
        if (geoCoordinates != null) {
            Map geoWithin = (Map) geoCoordinates.get("$geoWithin");
            if (geoWithin != null) {
                List polygon = (List) geoWithin.get("$polygon");
                if (polygon != null) {
                    for (Object point : polygon) {
                        // Each point is [longitude, latitude] with Double entries, hence LatLng(y,
                        // x): [27.5, 53.9] becomes latitude 53.9, longitude 27.5. Any other number
                        // type fails the cast.
                        Double x = (Double) ((List) point).get(0);
                        Double y = (Double) ((List) point).get(1);
                        addMarker(new LatLng(y, x));
                    }

                    // A stored polygon with fewer than three points loads as an open path.
                    close();
                }
            }
        }
    }
}
