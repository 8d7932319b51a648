package by.talvitia.ineedaflat.v2;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.criteria.widgets.AgentImpudenceWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.BuildYearWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.PolygonState;
import by.talvitia.ineedaflat.v2.criteria.widgets.RoomsWidget;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Criteria defaults, the widgets' map format and the drawn search area. */
@RunWith(RobolectricTestRunner.class)
public class CriteriaRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsDependOnTheSectionAndASavedEmptySetStays() {
        assertEquals("{attributes.price.plnValue={$gte=400000.0, $lte=1000000.0}}", CriteriaStorage.getCriteriaAsMap("1").toString());
        assertEquals("{\"attributes.price.plnValue\":{\"$gte\":1500.0,\"$lte\":3500.0},\"agentImpudence\":{\"$lte\":0.0}}",
                CriteriaStorage.getCriteriaAsString("2"));
        assertTrue(CriteriaStorage.getCriteriaAsMap("3").isEmpty());
        CriteriaStorage.saveCriteriaMap("1", new HashMap());
        assertTrue(CriteriaStorage.getCriteriaAsMap("1").isEmpty());
        assertFalse(CriteriaStorage.getDefaultCriteriaAsMap("1").isEmpty());
    }

    @Test
    public void widgetsWriteTheQueryOperators() {
        Map<String, Object> criteria = new HashMap<>();
        RoomsWidget rooms = new RoomsWidget(context);
        ((CheckBox) rooms.findViewById(R.id.oneRoomFlat)).setChecked(false);
        ((CheckBox) rooms.findViewById(R.id.fourRoomFlat)).setChecked(true);
        ((CheckBox) rooms.findViewById(R.id.singleRoomFlat)).setChecked(true);
        rooms.toMap(criteria);
        assertEquals(Arrays.asList(2.0, 4.0, 5.0, 6.0, 7.0, 0.0), ((Map) criteria.get(RoomsWidget.KEY_ATTR_ROOMS)).get("$in"));
        RoomsWidget restored = new RoomsWidget(context);
        restored.fromMap(criteria);
        assertFalse(((CheckBox) restored.findViewById(R.id.oneRoomFlat)).isChecked());
        assertTrue(((CheckBox) restored.findViewById(R.id.singleRoomFlat)).isChecked());

        BuildYearWidget years = new BuildYearWidget(context);
        ((EditText) years.findViewById(R.id.minYear)).setText("1990");
        ((EditText) years.findViewById(R.id.maxYear)).setText("new");
        years.toMap(criteria);
        assertEquals("{$gte=1990}", criteria.get(BuildYearWidget.KEY_ATTR_BUILD_YEAR).toString());

        AgentImpudenceWidget agencies = new AgentImpudenceWidget(context);
        agencies.toMap(criteria);
        assertEquals(100, ((Map) criteria.get(AgentImpudenceWidget.KEY_ATTR_AGENT_IMPUDENCE)).get("$lte"));
        agencies.fromMap(CriteriaStorage.getDefaultCriteriaAsMap("2"));
        assertTrue(((CheckBox) agencies.findViewById(R.id.hideAgenciesCheckbox)).isChecked());
        agencies.toMap(criteria);
        assertEquals(0, ((Map) criteria.get(AgentImpudenceWidget.KEY_ATTR_AGENT_IMPUDENCE)).get("$lte"));
    }

    @Test
    public void searchAreaClosesWithThreePointsAndStartsAnewAfterClosing() {
        PolygonState area = new PolygonState();
        area.addMarker(new LatLng(52.2, 21.0));
        area.addMarker(new LatLng(52.2, 21.1));
        area.close();
        assertFalse(area.isClosed());
        area.addMarker(new LatLng(52.3, 21.1));
        area.close();
        assertTrue(area.isClosed());
        area.addMarker(new LatLng(52.0, 20.0));
        assertFalse(area.isClosed());
        assertEquals(Arrays.asList(new LatLng(52.0, 20.0)), area.getPositions());

        Map<String, Object> polygon = new HashMap<>();
        polygon.put("$polygon", Arrays.asList(Arrays.asList(21.0, 52.2), Arrays.asList(21.1, 52.2), Arrays.asList(21.1, 52.3)));
        Map<String, Object> geo = new HashMap<>();
        geo.put("$geoWithin", polygon);
        Map<String, Object> criteria = new HashMap<>();
        criteria.put("attributes.geoCoordinates", geo);
        area.loadFromCriteriaMap(criteria);
        assertTrue(area.isClosed());
        assertEquals(new LatLng(52.2, 21.0), area.getPositions().get(0));
    }
}
