/*
 * Edits the search criteria of one section, showing one widget per stored criterion key and
 * writing the widgets' values back. onCreate builds widgets for the keys currently stored for the
 * section, and onStart fills them from storage each time the activity becomes visible. onStop and
 * the Up button collect all widget values into a fresh map and save it. The add menu item opens a
 * dialog that can insert more widgets into the same container, so saving always walks the
 * container's current children.
 */
package by.talvitia.ineedaflat.v2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity with main idea is to dynamically create a list of criteria widgets
 * to setup them.
 */
public class CriteriaActivity extends Activity {
	/** Fetch this via getIntent().getStringExtra(INTENT_SECTION_TO_SETUP);
	 * to determine section.
	 */
	public static final String INTENT_SECTION_TO_SETUP = "INTENT_SECTION_TO_SETUP";
	/**
	 * Passed to setResult only when leaving via Up; other exits leave the result at its default.
	 */
	public static final int RESULT_CODE_CHANGED = 1;

	private LinearLayout criteriaWidgetsContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_criteria);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		criteriaWidgetsContainer = (LinearLayout)findViewById(R.id.criteriaWidgetsContainer);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		Map<String, Object> criteriaAsMap = 
				CriteriaStorage.getCriteriaAsMap(getIntent().getStringExtra(INTENT_SECTION_TO_SETUP));
		// Keys with no matching widget type get null from the factory and are skipped. Since
		// saving rebuilds the map only from widgets, those keys are dropped at the next save.
		for (String key : criteriaAsMap.keySet()) {
			CriteriaWidget criteriaWidget = 
					CriteriaWidgetsFactory.getCriteriaWidget(this, key);
			if (criteriaWidget != null) {
				criteriaWidgetsContainer.addView(criteriaWidget.asView(), params);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reading storage again here, instead of reusing onCreate's map, means values saved in
		// onStop are shown when the activity returns.
		Map<String, Object> criteriaAsMap = 
				CriteriaStorage.getCriteriaAsMap(getIntent().getStringExtra(INTENT_SECTION_TO_SETUP));
		Log.d(this.getClass().getSimpleName(), 
				String.format("String criteria was converted to a map: '%s'", criteriaAsMap));
		for (int i = 0; i < criteriaWidgetsContainer.getChildCount(); i++) {
			View child = criteriaWidgetsContainer.getChildAt(i);
			if (child instanceof CriteriaWidget) {
				((CriteriaWidget)child).fromMap(criteriaAsMap);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saving on every stop keeps edits even when the user leaves without the Up button.
		buildCriteriaMapFromUiAndSaveIt();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_product_criteria, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Saved before finish so storage is already updated when the activity finishes; onStop
			// later saves the same values again.
			buildCriteriaMapFromUiAndSaveIt();
			setResult(RESULT_CODE_CHANGED);
			finish();
			return true;
		case R.id.addOneMoreCriteria:
			showAddOneMoreCriteriaDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void buildCriteriaMapFromUiAndSaveIt() {
		// LinkedHashMap keeps the order of widgets in the container, so the saved JSON lists
		// criteria in screen order.
		LinkedHashMap<String, Object> criteriaMap = new LinkedHashMap<String, Object>();
		// Each widget's toMap writes only its own keys into the shared map; views that are not
		// CriteriaWidget contribute nothing.
		for (int i = 0; i < criteriaWidgetsContainer.getChildCount(); i++) {
			View child = criteriaWidgetsContainer.getChildAt(i);
			if (child instanceof CriteriaWidget) {
				((CriteriaWidget)child).toMap(criteriaMap);
			}
		}
		String sectionToSetup = getIntent().getStringExtra(INTENT_SECTION_TO_SETUP);
		CriteriaStorage.saveCriteriaMap(sectionToSetup, criteriaMap);
	}
	
	private void showAddOneMoreCriteriaDialog() {
        AddOneMoreCriteriaDialog addOneMoreDialog = new AddOneMoreCriteriaDialog();
        // The dialog gets the live container so it can see which widgets already exist and add new
        // ones directly.
        addOneMoreDialog.setWidgetsContainer(criteriaWidgetsContainer);
        addOneMoreDialog.show(getFragmentManager(), "AddOneMoreCriteriaDialog");
	}
	
}
