/*
 * Shows one button per phone number of a product. A tap opens the dialer with that number and also
 * starts PostToServerService to send a CallReport to the app server. Each fillWith rebuilds the
 * buttons from the product's "phones" attribute list.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import by.talvitia.ineedaflat.AppServerConsts;
import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.service.PostToServerService;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.entity.CallReport;
import by.talvitia.ineedaflat.v2.entity.Product;

import java.util.List;

public class PhonesWidget extends LinearLayout implements ProductDetailWidget {

    public PhonesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_phones_buttons, this, true);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fillWith(final Product product) {
        // Clears the children first, so a repeated fillWith does not add to earlier buttons. This
        // also drops the views inflated in the constructor.
        removeAllViews();
        if (product == null) {
            setVisibility(GONE);
            return;
        }
        List<String> phones = (List<String>) product.getAttributes().get("phones");
        if (phones != null && !phones.isEmpty()) {
            setVisibility(VISIBLE);
            // The loop variable is final, so each listener keeps its own number; three phones give
            // three buttons, each dialing its own.
            for (final String phone : phones) {
                Button phoneBtn = (Button) LayoutInflater.from(getContext()).inflate(R.layout.phone_btn, null, false);
                phoneBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                        getContext().startActivity(intent);

                        // The report pairs the tapped number with the product URL, so the server
                        // can tell which listing was called.
                        CallReport callReport = new CallReport();
                        callReport.setPhone(phone);
                        callReport.setUrl(product.getUrl());

                        Intent serviceIntent = new Intent(getContext(), PostToServerService.class);
                        serviceIntent.putExtra("BEAN_INTENT_EXTRA", callReport);
                        serviceIntent.putExtra("URL_INTENT_EXTRA", AppServerConsts.APP_SERVER_URL + AppServerConsts.CALL_REPORT_URL_PATH);
                        // The silent flag goes to the service with the report bean and target URL.
                        serviceIntent.putExtra("SILENT_MODE_INTENT_EXTRA", true);
                        getContext().startService(serviceIntent);
                    }
                });
                phoneBtn.setText(phone);
                addView(phoneBtn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        } else {
            setVisibility(GONE);
        }
    }
}
