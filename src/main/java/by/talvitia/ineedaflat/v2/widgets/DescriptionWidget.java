/*
 * Text view that shows the product's "description" attribute in the flat description style, or
 * hides itself when there is no product or no text.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.entity.Product;

public class DescriptionWidget extends TextView implements ProductDetailWidget {

    public DescriptionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Applies the style in code, so every instance looks the same whatever the layout sets.
        setTextAppearance(context, R.style.text_flat_description);
    }

    @Override
    public void fillWith(Product product) {
        if (product == null) {
            setVisibility(GONE);
            return;
        }
        String description = (String) product.getAttributes().get("description");
        // Null and empty text are treated alike: both hide the view instead of leaving a blank
        // gap.
        if (description != null && description.length() != 0) {
            setText(description);
        } else {
            setVisibility(GONE);
        }
    }
}
