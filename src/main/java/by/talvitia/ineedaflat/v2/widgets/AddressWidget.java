/*
 * Shows a flat's location line and, when coordinates exist, a button that opens
 * ProductPositionActivity with them. The constructor inflates widget_address into this horizontal
 * layout. fillWith then reads the product's city, address and geoCoordinates attributes. It hides
 * the whole widget when there is no product or when neither text part is present.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.ProductPositionActivity;
import by.talvitia.ineedaflat.v2.entity.Product;

import java.util.List;

public class AddressWidget extends LinearLayout implements ProductDetailWidget {

    public AddressWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_address, this, true);
    }

    @Override
    public void fillWith(Product product) {
        if (product == null) {
            setVisibility(GONE);
            return;
        }
        String city = (String) product.getAttributes().get("city");
        String address = (String) product.getAttributes().get("address");
        // Only when both parts are null or empty is there nothing to show; one part alone still
        // fills the line.
        if ((address == null || address.length() == 0) && (city == null || city.length() == 0)) {
            setVisibility(GONE);
            return;
        }

        TextView flatLocation = (TextView) findViewById(R.id.flatLocation);
        // Joins the non-empty parts with a comma: city "A" and address "B 5" give "A, B 5", while
        // an address alone gives just "B 5".
        StringBuilder location = new StringBuilder();
        if (city != null && !city.isEmpty()) location.append(city);
        if (address != null && !address.isEmpty()) {
            if (location.length() > 0) location.append(", ");
            location.append(address);
        }
        flatLocation.setText(location.toString());

        ImageButton flatOnMapBtn = (ImageButton) findViewById(R.id.flatOnMapBtn);
        final List<Double> geoCoordinates = (List<Double>) product.getAttributes().get("geoCoordinates");
        if (geoCoordinates != null) {
            // The list holds longitude at index 0 and latitude at index 1, so each is put into the
            // matching named extra below.
            final Double longitude = geoCoordinates.get(0);
            final Double latitude = geoCoordinates.get(1);
            flatOnMapBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ProductPositionActivity.class);
                    intent.putExtra("LAT_INTENT_EXTRA", latitude);
                    intent.putExtra("LNG_INTENT_EXTRA", longitude);
                    // The same joined text goes to the map screen as its location label.
                    intent.putExtra("LOCATION_INTENT_EXTRA", location.toString());
                    getContext().startActivity(intent);
                }
            });
        } else {
            // Without coordinates there is nothing to show on a map, so only the button is hidden
            // and the text stays.
            flatOnMapBtn.setVisibility(View.GONE);
        }
    }
}
