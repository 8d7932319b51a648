/*
 * Fills the summary block of a flat: title, area, room count, price, posting date, preview image
 * and agency name. The constructor inflates widget_flat_common_info into this horizontal layout.
 * fillWith looks up each child view and fills it from the product's getters or its attribute map.
 * Each optional field is shown or hidden on its own, so a missing value removes just that line.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.talvitia.ineedaflat.FlatApplication;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.utils.DateUtils;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.entity.Agent;
import by.talvitia.ineedaflat.v2.entity.Product;

public class FlatCommonInfoWidget extends LinearLayout implements ProductDetailWidget {

    public FlatCommonInfoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_flat_common_info, this, true);
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    public void fillWith(Product product) {
        if (product == null) {
            setVisibility(GONE);
            return;
        }
        ((TextView) findViewById(R.id.flatTitle)).setText((String) product.getAttributes().get("title"));

        TextView flatArea = (TextView) findViewById(R.id.flatArea);
        // Area is shown only when it is positive; null or 0 hides the line rather than printing a
        // zero area.
        Integer area = product.getArea();
        if (area != null && area > 0) {
            // Visibility is set in both branches, so a line hidden for one product reappears when
            // a later product has the value.
            flatArea.setVisibility(VISIBLE);
            flatArea.setText(getResources().getString(R.string.details_area, area));
        } else {
            flatArea.setVisibility(GONE);
        }

        TextView flatRooms = (TextView) findViewById(R.id.flatRooms);
        Integer rooms = product.getRooms();
        if (rooms != null) {
            flatRooms.setVisibility(VISIBLE);
            // A room count of 0 gets its own single-room text; any other number, such as 3, is
            // formatted into details_rooms.
            if (Integer.valueOf(0).equals(rooms)) {
                flatRooms.setText(getResources().getString(R.string.details_rooms_singleRoom));
            } else {
                flatRooms.setText(getResources().getString(R.string.details_rooms, rooms));
            }
        } else {
            flatRooms.setVisibility(GONE);
        }

        Double price = product.getPrice();
        TextView flatPrice = (TextView) findViewById(R.id.flatPrice);
        if (price != null) {
            flatPrice.setVisibility(VISIBLE);
            // The Double is passed as a format argument to details_price, so the resource's format
            // decides the rounding.
            flatPrice.setText(getResources().getString(R.string.details_price, price));
        } else {
            flatPrice.setVisibility(GONE);
        }

        TextView flatDate = (TextView) findViewById(R.id.flatDate);
        // The date text is built by DateUtils from the posted value and the app resources; this
        // line is never hidden.
        flatDate.setText(DateUtils.goodLookingFormatDate(product.getPosted(), getResources()));

        ImageView flatImg = (ImageView) findViewById(R.id.flatImg);
        final String previewImg = (String) product.getAttributes().get("previewImg");
        // The preview is loaded through the app-wide drawable manager's proxy at a requested size
        // of 96 by 72.
        FlatApplication.getInstance().getDrawableManager().showUsingProxy(previewImg, 96, 72, flatImg);

        TextView agencyNameView = (TextView) findViewById(R.id.flatAgencyName);
        final Agent agent = product.getAgent();
        String agencyName;
        // An attached Agent wins: its primary name is wrapped in the productitem_agency text. Only
        // without an agent does the raw agencyName attribute get used.
        if (agent != null) {
            agencyName = getContext().getResources().getString(R.string.productitem_agency, agent.getPrimaryName());
        } else {
            agencyName = (String) product.getAttributes().get("agencyName");
        }
        // Only null hides the line; an empty agencyName string is still shown as an empty line.
        if (agencyName == null) {
            agencyNameView.setVisibility(GONE); // It seems, that it isn't agency's offer
        } else {
            agencyNameView.setVisibility(VISIBLE);
            agencyNameView.setText(agencyName);
        }
    }
}
