/*
 * A form card with minimum and maximum price fields that reads and writes a price range in a
 * criteria map, as $gte and $lte bounds under one key. It inflates widget_price into itself, and
 * its close button removes the card from its parent. fromMap fills the fields from an existing
 * range, and toMap parses them back, using defaults for input it cannot read.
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

public class PriceWidget extends LinearLayout implements CriteriaWidget {
    /**
     * Also returned by key(); it links this widget to its entry in the criteria map.
     */
    public static final String KEY_ATTR_PRICE = "attributes.price.plnValue";
    private static final String GTE = "$gte";
    private static final String LTE = "$lte";

    private EditText minPrice;
    private EditText maxPrice;

    public PriceWidget(Context context) {
        this(context, null);
    }

    public PriceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.widget_price, this, true);

        minPrice = (EditText) findViewById(R.id.minPrice);
        maxPrice = (EditText) findViewById(R.id.maxPrice);

        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        // Removing the card casts the parent to ViewGroup, so the card must sit inside one.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) PriceWidget.this.getParent()).removeView(PriceWidget.this);
            }
        });
    }

    @Override
    public void fromMap(Map<String, Object> criteriaMap) {
        Map priceMap = (Map) criteriaMap.get(KEY_ATTR_PRICE);
        if (priceMap != null) {
            // %.0f rounds half up to a whole number, so 1234.5 shows as 1235; the stored bound
            // must be a floating-point value or format throws.
            minPrice.setText(String.format("%.0f", priceMap.get(GTE)));
            maxPrice.setText(String.format("%.0f", priceMap.get(LTE)));
        }
    }

    @Override
    public void toMap(Map<String, Object> criteriaMap) {
        // An existing range map is reused, so other keys stored under the price entry are kept.
        Map priceMap = (Map) criteriaMap.get(KEY_ATTR_PRICE);
        if (priceMap == null) {
            priceMap = new HashMap();
            criteriaMap.put(KEY_ATTR_PRICE, priceMap);
        }

        // Empty or non-numeric text for the minimum falls back to 0.
        double minPriceValue = 0;
        try {
            minPriceValue = Double.parseDouble(minPrice.getText().toString());
        } catch (NumberFormatException ignored) {
            Log.w(getClass().getSimpleName(), "Wrong min price");
        }

        // The default maximum comes from the minimum parsed above, so the minimum must be read
        // first. Min 300 with an empty max gives $gte 300.0 and $lte 800.0; both empty give 0.0
        // and 500.0.
        double maxPriceValue = minPriceValue + 500;
        try {
            maxPriceValue = Double.parseDouble(maxPrice.getText().toString());
        } catch (NumberFormatException ignored) {
            Log.w(getClass().getSimpleName(), "Wrong max price");
        }

        priceMap.put(GTE, minPriceValue);
        Log.d(getClass().getSimpleName(), "Min price: " + minPriceValue);

        priceMap.put(LTE, maxPriceValue);
        Log.d(getClass().getSimpleName(), "Max price: " + maxPriceValue);
    }

    @Override
    public View asView() {
        return this;
    }

    @Override
    public String key() {
        return KEY_ATTR_PRICE;
    }
}
