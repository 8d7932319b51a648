/*
 * Photo gallery for a flat: a ViewPager of image URLs with a "current of total" counter and
 * prev/next buttons that wrap around. The constructor inflates the layout, keeps the four child
 * views in fields, sizes the pager and wires the listeners once. fillWith later attaches a new
 * ImagesPagerAdapter for each product. The buttons and the page listener read the adapter's count
 * at click time, so they always follow the current product's images.
 */
package by.talvitia.ineedaflat.v2.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import by.talvitia.ineedaflat.R;
import by.talvitia.ineedaflat.v2.ProductDetailWidget;
import by.talvitia.ineedaflat.v2.entity.Product;

import java.util.List;

public class ImagesGalleryWidget extends LinearLayout implements ProductDetailWidget {

    private ImageButton prevPhotoBtn;
    private ImageButton nextPhotoBtn;
    private ViewPager imagesPager;
    private TextView imagesCounter;

    public ImagesGalleryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        // Inflate layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget_images_gallery, this, true);

        // Init starting widget state
        imagesPager = (ViewPager) findViewById(R.id.imagesPager);
        imagesCounter = (TextView) findViewById(R.id.imagesCounter);
        prevPhotoBtn = (ImageButton) findViewById(R.id.prevPhotoBtn);
        nextPhotoBtn = (ImageButton) findViewById(R.id.nextPhotoBtn);

        // Runs after the fields are assigned, because both steps use them.
        measureWidgetSize();
        initPagingLogic();
    }

    protected void measureWidgetSize() {
        // Pager height is 80% of the screen height
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Example: a 1920 px tall screen gives round(1920 * 0.8) = 1536 px for the pager.
        int pagerHeight = Long.valueOf(Math.round(dm.heightPixels * 0.8)).intValue();
        imagesPager.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, pagerHeight));
    }

    protected void initPagingLogic() {
        imagesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // Positions are zero-based, so position 2 of 5 images shows the counter with 3 and
                // 5.
                String counter = String.format(getResources().getString(R.string.details_photoGallery_counter), position + 1, imagesPager.getAdapter().getCount());
                imagesCounter.setText(counter);
            }
        });

        prevPhotoBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int currentItem = imagesPager.getCurrentItem();
                int count = imagesPager.getAdapter().getCount();
                // Going back from the first photo wraps to the last: with 5 images, index 0 moves
                // to index 4.
                if (currentItem != 0) {
                    currentItem--;
                } else {
                    currentItem = count - 1;
                }
                imagesPager.setCurrentItem(currentItem);
                // We don't set imagesCounter value manually, because onPageSelected() will do this for us!
            }
        });

        nextPhotoBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int currentItem = imagesPager.getCurrentItem();
                // Going forward from the last photo wraps to the first: with 5 images, index 4
                // moves to 0.
                if (currentItem != imagesPager.getAdapter().getCount() - 1) {
                    currentItem++;
                } else {
                    currentItem = 0;
                }
                imagesPager.setCurrentItem(currentItem);
                // We don't set imagesCounter value manually, because onPageSelected() will do this for us!
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void fillWith(Product product) {
        if (product == null) {
            setVisibility(GONE);
            return;
        }

        List<String> images = (List<String>) product.getAttributes().get("images");
        // Both a missing list and an empty one hide the gallery, so the adapter never gets an
        // empty list from here.
        if (images != null && !images.isEmpty()) {
            setVisibility(VISIBLE);

            imagesPager.setAdapter(new ImagesPagerAdapter(getContext(), images));
            // The counter is set directly to 1 of N when a new adapter is attached, rather than
            // waiting for a page change.
            String counter = String.format(getResources().getString(R.string.details_photoGallery_counter), 1, imagesPager.getAdapter().getCount());
            imagesCounter.setText(counter);
            // Resets to the first photo so a new product never opens on an index left over from
            // the previous one.
            imagesPager.setCurrentItem(0, true);
        } else {
            setVisibility(GONE);
        }
    }
}
