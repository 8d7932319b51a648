/*
 * Contract for a view that edits one criterion and copies its value in and out of a shared
 * criteria map.
 */
package by.talvitia.ineedaflat.v2;

import android.view.View;

import java.util.Map;

public interface CriteriaWidget {
	
	String key();
	View asView();

	void fromMap(Map<String, Object> criteriaAsMap);
	void toMap(Map<String, Object> criteriaAsMap);
	
}
