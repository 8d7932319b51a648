package by.talvitia.ineedaflat.v2;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import by.talvitia.ineedaflat.AppTest;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.criteria.widgets.LocationWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.PriceWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.RoomsWidget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CriteriaActivityTest extends AppTest {

    private ActivityController<CriteriaActivity> open(String section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CriteriaActivity.class)
                .putExtra(CriteriaActivity.INTENT_SECTION_TO_SETUP, section);
        return Robolectric.buildActivity(CriteriaActivity.class, intent).setup();
    }

    @Test
    public void editsTheStoredCriteriaAndSavesThemOnUp() {
        CriteriaActivity activity = open("2").get();
        LinearLayout widgets = activity.findViewById(R.id.criteriaWidgetsContainer);
        assertEquals(2, widgets.getChildCount());
        EditText min = widgets.getChildAt(0).findViewById(R.id.minPrice);
        assertEquals("1500", min.getText().toString());
        min.setText("2000");
        ((EditText) widgets.getChildAt(0).findViewById(R.id.maxPrice)).setText("");

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(CriteriaActivity.RESULT_CODE_CHANGED, shadowOf(activity).getResultCode());
        Map saved = CriteriaStorage.getCriteriaAsMap("2");
        assertEquals(2000.0, ((Map) saved.get(PriceWidget.KEY_ATTR_PRICE)).get("$gte"));
        assertEquals(2500.0, ((Map) saved.get(PriceWidget.KEY_ATTR_PRICE)).get("$lte"));
        assertEquals(0.0, ((Map) saved.get("agentImpudence")).get("$lte"));
    }

    @Test
    public void addMenuOffersTheMissingCriteriaAndCloseRemovesOne() {
        ActivityController<CriteriaActivity> controller = open("1");
        CriteriaActivity activity = controller.get();
        LinearLayout widgets = activity.findViewById(R.id.criteriaWidgetsContainer);
        widgets.getChildAt(0).findViewById(R.id.closeBtn).performClick();
        assertEquals(0, widgets.getChildCount());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.addOneMoreCriteria));
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<CharSequence> offered = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals(Arrays.<CharSequence>asList("Price", "Area", "Build year", "Rooms", "Agencies", "Location"), offered);
        shadowOf(dialog).clickOnItem(0);
        assertEquals("400000", ((EditText) widgets.getChildAt(0).findViewById(R.id.minPrice)).getText().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.addOneMoreCriteria));
        idle(0);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Area", shadowOf(second).getItems()[0].toString());
        shadowOf(second).clickOnItem(2);
        assertTrue(widgets.getChildAt(1) instanceof RoomsWidget);

        controller.pause().stop();
        Map saved = CriteriaStorage.getCriteriaAsMap("1");
        assertEquals(Arrays.asList(1.0, 2.0), ((Map) saved.get(RoomsWidget.KEY_ATTR_ROOMS)).get("$in"));
        assertEquals(400000.0, ((Map) saved.get(PriceWidget.KEY_ATTR_PRICE)).get("$gte"));
    }

    @Test
    public void locationWidgetShowsItsMapAndKeepsAClosedArea() {
        Map<String, Object> stored = new LinkedHashMap<>();
        Map<String, Object> polygon = new LinkedHashMap<>();
        polygon.put("$polygon", Arrays.asList(Arrays.asList(21.0, 52.2), Arrays.asList(21.1, 52.2), Arrays.asList(21.1, 52.3)));
        Map<String, Object> geo = new LinkedHashMap<>();
        geo.put(LocationWidget.GEO_WITHIN, polygon);
        stored.put(LocationWidget.KEY_ATTR_GEO_COORDINATES, geo);
        CriteriaStorage.saveCriteriaMap("1", stored);

        ActivityController<CriteriaActivity> controller = open("1");
        LinearLayout widgets = controller.get().findViewById(R.id.criteriaWidgetsContainer);
        assertTrue(widgets.getChildAt(0) instanceof LocationWidget);
        idle(0);
        assertTrue(controller.get().getFragmentManager().findFragmentByTag("LocationWidgetMap").getView() != null);
        controller.recreate();
        idle(0);
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        widgets = controller.get().findViewById(R.id.criteriaWidgetsContainer);

        controller.pause().stop();
        assertEquals(stored.toString(), CriteriaStorage.getCriteriaAsMap("1").toString());

        widgets.getChildAt(0).findViewById(R.id.closeBtn).performClick();
        idle(0);
        assertNull(controller.get().getFragmentManager().findFragmentByTag("LocationWidgetMap"));
    }
}
