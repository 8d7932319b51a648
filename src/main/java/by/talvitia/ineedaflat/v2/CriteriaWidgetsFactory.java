/*
 * Maps criterion keys to widget classes and their title strings. getCriteriaWidget returns null
 * for unknown keys, and keysToTitle lists the supported keys in display order.
 * createAllExceptAlreadyAdded offers every supported widget not yet in the container, each
 * prefilled from the section's defaults and keyed by its localized title.
 */
package by.talvitia.ineedaflat.v2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.criteria.widgets.AgentImpudenceWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.AreaWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.BuildYearWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.LocationWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.PriceWidget;
import by.talvitia.ineedaflat.v2.criteria.widgets.RoomsWidget;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CriteriaWidgetsFactory {
	/**
	 * Keys must exactly match the dotted field names used in the stored criteria JSON.
	 */
	public static CriteriaWidget getCriteriaWidget(Context context, String criteriaParameter) {
		if ("attributes.price.plnValue".equals(criteriaParameter)){
			return new PriceWidget(context);
		} else if ("attributes.area".equals(criteriaParameter)){
			return new AreaWidget(context);
		} else if ("attributes.buildYear".equals(criteriaParameter)){
			return new BuildYearWidget(context);
		} else if ("attributes.rooms".equals(criteriaParameter)){
			return new RoomsWidget(context);
		} else if ("agentImpudence".equals(criteriaParameter)) {
			return new AgentImpudenceWidget(context);
		} else if ("attributes.geoCoordinates".equals(criteriaParameter)) {
			return new LocationWidget(context);
		}
		return null;
	}
	
	/**
	 * Insertion order here sets the order in which addable widgets are offered. Every key must
	 * also be handled by getCriteriaWidget, because createAllExceptAlreadyAdded calls fromMap on
	 * its result without a null check.
	 */
	public static Map<String, Integer> keysToTitle = new LinkedHashMap<String, Integer>();
	static {
		keysToTitle.put("attributes.price.plnValue", R.string.widget_price_primary);
		keysToTitle.put("attributes.area", R.string.widget_area_primary);
		keysToTitle.put("attributes.buildYear", R.string.widget_buildyear_primary);
		keysToTitle.put("attributes.rooms", R.string.widget_rooms_primary);
		keysToTitle.put("agentImpudence", R.string.widget_agentinpudence_primary);
		keysToTitle.put("attributes.geoCoordinates", R.string.widget_criteria_location_primary);
	}

	public static Map<String, CriteriaWidget> createAllExceptAlreadyAdded(
			Context context, String sectionId, ViewGroup widgetsContainer) {
		// Defaults rather than saved values, so a newly added widget starts from the section's
		// preset, or empty for keys with no default.
		Map<String, Object> criteriaAsMap = CriteriaStorage.getDefaultCriteriaAsMap(sectionId);
		Map<String, CriteriaWidget> widgets = new LinkedHashMap<String, CriteriaWidget>();
		
		Set<String> alreadyAdded = new HashSet<String>();
		for (int i = 0; i < widgetsContainer.getChildCount(); i++) {
			View child = widgetsContainer.getChildAt(i);
			// Relies on each widget's key() matching its keysToTitle key; otherwise that widget
			// would be offered again.
			if (child instanceof CriteriaWidget) {
				alreadyAdded.add(((CriteriaWidget)child).key());
			}
		}
		
		for (String key : keysToTitle.keySet()) {
			if (!alreadyAdded.contains(key)) {
				CriteriaWidget criteriaWidget = getCriteriaWidget(context, key);
				criteriaWidget.fromMap(criteriaAsMap);
				// The result is keyed by title text, so two keys sharing the same title string
				// would collapse into one entry.
				widgets.put(context.getResources().getString(keysToTitle.get(key)), criteriaWidget);
			}
		}
		
		return widgets;
	}

}
