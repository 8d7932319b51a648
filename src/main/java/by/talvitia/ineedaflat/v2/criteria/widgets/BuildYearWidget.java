/*
 * Removable criteria widget for a build-year range under attributes.buildYear, stored as a map of
 * $gte and $lte bounds. Unlike the area widget, each bound is read and written only when it is
 * present or valid, so an empty field neither clears nor defaults the stored bound. The close
 * button removes the widget from its parent view.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.CriteriaWidget;

import java.util.HashMap;
import java.util.Map;

public class BuildYearWidget extends LinearLayout implements CriteriaWidget {
  private final static String GTE = "$gte";
  private final static String LTE = "$lte";

  public static final String KEY_ATTR_BUILD_YEAR = "attributes.buildYear";

  private EditText minYear;
  private EditText maxYear;

  public BuildYearWidget(Context context) {
    this(context, null);
  }

  public BuildYearWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_build_year, this, true);

    minYear = (EditText) findViewById(R.id.minYear);
    maxYear = (EditText) findViewById(R.id.maxYear);
    View closeBtn = findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ViewGroup) getParent()).removeView(BuildYearWidget.this);
      }
    });
  }

  @Override
  public void fromMap(Map<String, Object> criteria) {
    Map buildYearMap = (Map<String, Object>) criteria.get(KEY_ATTR_BUILD_YEAR);
    if (buildYearMap == null) {
      return;
    }

    // Each bound is copied to its field only when present, formatted without decimals, e.g. 1975.0
    // is shown as "1975".
    if (buildYearMap.get(GTE) != null) {
      minYear.setText(String.format("%.0f", buildYearMap.get(GTE)));
    }
    
    if (buildYearMap.get(LTE) != null) {
      maxYear.setText(String.format("%.0f", buildYearMap.get(LTE)));
    }
  }

  @Override
  public void toMap(Map<String, Object> criteria) {
    // An existing nested map is reused, so a bound whose field fails to parse keeps whatever value
    // the map already had.
    Map buildYearMap = (Map<String, Object>) criteria.get(KEY_ATTR_BUILD_YEAR);
    if (buildYearMap == null) {
      buildYearMap = new HashMap<String, Double>();
      criteria.put(KEY_ATTR_BUILD_YEAR, buildYearMap);
    }
    
    try {
      // Years are parsed as whole ints; text such as "1990.5" or an empty field throws, and the
      // exception is only logged as a warning.
      int min = Integer.parseInt(minYear.getText().toString());
      buildYearMap.put(GTE, min);
      Log.d(getClass().getSimpleName(), "Min build year: " + min);
    } catch (NumberFormatException e) {
      Log.w(getClass().getSimpleName(), "Wrong min build year");
    }

    try {
      int max = Integer.parseInt(maxYear.getText().toString());
      buildYearMap.put(LTE, max);
      Log.d(getClass().getSimpleName(), "Max build year: " + max);
    } catch (NumberFormatException e) {
      Log.w(getClass().getSimpleName(), "Wrong max build year");
    }
  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  public String key() {
    return KEY_ATTR_BUILD_YEAR;
  }
}
