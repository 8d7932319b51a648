/*
 * Removable criteria widget for a floor-area range, stored under attributes.area as a map with
 * $gte and $lte bounds. fromMap fills the two text fields from that map as whole numbers. toMap
 * parses the fields and always writes both bounds, using defaults for text that is not a number.
 * The close button removes the widget from its parent.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.CriteriaWidget;

import java.util.HashMap;
import java.util.Map;

public class AreaWidget extends LinearLayout implements CriteriaWidget {
  private final static String GTE = "$gte";
  private final static String LTE = "$lte";

  public static final String KEY_ATTR_AREA = "attributes.area";

  private EditText minArea;
  private EditText maxArea;

  public AreaWidget(Context context) {
    this(context, null);
  }

  public AreaWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_area, this, true);

    minArea = (EditText) findViewById(R.id.minArea);
    maxArea = (EditText) findViewById(R.id.maxArea);
    ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ViewGroup) getParent()).removeView(AreaWidget.this);
      }
    });
  }

  @Override
  public void fromMap(Map<String, Object> criteria) {
    Map areaMap = (Map<String, Object>) criteria.get(KEY_ATTR_AREA);
    if (areaMap == null) {
      return;
    }

    // Bounds are shown with no decimals, so 45.7 becomes "46".
    minArea.setText(String.format("%.0f", areaMap.get(GTE)));
    maxArea.setText(String.format("%.0f", areaMap.get(LTE)));
  }

  @Override
  public void toMap(Map<String, Object> criteria) {
    Map areaMap = (Map<String, Object>) criteria.get(KEY_ATTR_AREA);

    if (areaMap == null) {
      // A new map is created only when the criteria lack one; otherwise the existing map is reused
      // and its bounds are overwritten.
      areaMap = new HashMap<String, Double>();
      criteria.put(KEY_ATTR_AREA, areaMap);
    }

    // An empty or unparsable minimum falls back to 0.
    double min = 0.0;
    try {
      min = Double.parseDouble(minArea.getText().toString());
    } catch (NumberFormatException e) {
      Log.w(getClass().getSimpleName(), "Wrong min area");
    }
    // The maximum defaults to 500 above the minimum: min 40 with an empty max gives 40 to 540, and
    // both fields empty give 0 to 500.
    double max = min + 500.0;
    try {
      max = Double.parseDouble(maxArea.getText().toString());
    } catch (NumberFormatException e) {
      Log.w(getClass().getSimpleName(), "Wrong max area");
    }
    areaMap.put(GTE, min);
    Log.d(getClass().getSimpleName(), "Min area: " + min);
    areaMap.put(LTE, max);
    Log.d(getClass().getSimpleName(), "Max area: " + max);
  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  public String key() {
    return KEY_ATTR_AREA;
  }
}
