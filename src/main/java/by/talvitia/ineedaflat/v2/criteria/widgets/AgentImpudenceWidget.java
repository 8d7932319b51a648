/*
 * Removable criteria widget that turns one checkbox into an upper bound on the agentImpudence
 * field of a search criteria map, and reads it back. toMap stores $lte as 0 when agencies are to
 * be hidden and 100 otherwise. fromMap ticks the box for any bound below 50. The close button
 * removes the widget from its parent view.
 */
package by.talvitia.ineedaflat.v2.criteria.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.CriteriaWidget;

import java.util.HashMap;
import java.util.Map;

public class AgentImpudenceWidget extends LinearLayout implements CriteriaWidget {

  public static final String KEY_ATTR_AGENT_IMPUDENCE = "agentImpudence";
  private static final String LTE = "$lte";
  private CheckBox hideAgenciesCheckbox;

  public AgentImpudenceWidget(Context context) {
    this(context, null);
  }

  public AgentImpudenceWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.widget_criteria_agentimpudence, this, true);
    
    hideAgenciesCheckbox = (CheckBox) findViewById(R.id.hideAgenciesCheckbox);
    ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
    closeBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        ((ViewGroup) getParent()).removeView(AgentImpudenceWidget.this);
      }
    });
  }

  @Override
  public void fromMap(Map<String, Object> criteria) {
    // fromMap expects a nested map under agentImpudence whose $lte value is a Double; a missing
    // map or bound leaves the checkbox as it is.
    Map agentImpudence = (Map) criteria.get(KEY_ATTR_AGENT_IMPUDENCE);
    if (agentImpudence == null) {
      return;
    }

    Double impudence = (Double) agentImpudence.get(LTE);
    if (impudence == null) {
      return;
    }

    // The threshold splits the two stored values: 0.0 gives checked, 100.0 gives unchecked.
    hideAgenciesCheckbox.setChecked(impudence < 50);
  }

  @Override
  public void toMap(Map<String, Object> criteria) {
    Map agentImpudence = (Map) criteria.get(KEY_ATTR_AGENT_IMPUDENCE);
    if (agentImpudence == null) {
      // An existing nested map is reused, so other keys in it are kept and only $lte is
      // overwritten.
      agentImpudence = new HashMap();
      criteria.put(KEY_ATTR_AGENT_IMPUDENCE, agentImpudence);
    }

    agentImpudence.put(LTE, hideAgenciesCheckbox.isChecked() ? 0 : 100);
  }

  @Override
  public View asView() {
    return this;
  }

  @Override
  public String key() {
    return KEY_ATTR_AGENT_IMPUDENCE;
  }
}
