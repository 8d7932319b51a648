/*
 * Right-aligned, underlined text link showing the product's "source" attribute. A tap opens the
 * product URL with ACTION_VIEW in whatever app handles it. A missing product hides the view.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.entity.Product;

public class LinkWidget extends TextView implements ProductDetailWidget {

    public LinkWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.RIGHT);
        setTextAppearance(context, R.style.text_flat_link);
    }

    @Override
    public void fillWith(Product product) {
        if (product == null) {
            setVisibility(GONE);
            return;
        }
        setText((String) product.getAttributes().get("source"));
        // ORs the underline flag into the existing paint flags, so other flags stay set.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The URL is read once here; each tap opens the value the product had when fillWith ran.
        final String url = product.getUrl();
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String trimmedUrl = url.trim();
                Uri msgURI = Uri.parse(trimmedUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(msgURI);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(LinkWidget.class.getName(), "Can't open link: " + trimmedUrl);
                }
            }
        }
        );
    }
}
